package bratenia.ccma.album.ruleset2;

/**
 * Album RuleSet Version 2 for the template block. The template holds one {@code pHData} element in
 * the same form as a pH block: its clusters, splittings, peaks and cluster links define the layout
 * that every pH snapshot follows.
 */
public class TemplateRuleSet extends AlbumRuleSet
{
}
