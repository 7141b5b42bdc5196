/*
 * Holds one shared color constant, red, named for warnings.
 */
package bratenia.ccma.profiler;

import java.awt.Color;

public final class Colors {

	public static final Color warningColor = Color.RED;

}
