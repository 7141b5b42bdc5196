/*
 * Declares a callback interface with one method that takes no arguments and returns nothing.
 */
package bratenia.ccma.application.activation;

public interface ActivationListener {
	void handle();
}
