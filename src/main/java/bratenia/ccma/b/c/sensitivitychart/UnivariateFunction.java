/*
 * Maps a pH value to a double result.
 */
package bratenia.ccma.b.c.sensitivitychart;

interface UnivariateFunction {

   double evaluate(double ph);
}
