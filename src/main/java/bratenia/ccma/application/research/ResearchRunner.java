package bratenia.ccma.application.research;

import bratenia.util.log.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs research code in place of the program's windows (the "platform.research.mode"
 * preference, where the licence allows debugging): the first argument names a class whose
 * static main method is given the remaining arguments.
 */
public final class ResearchRunner {

    private ResearchRunner() {}

    public static void run(String[] args) throws Exception {
        if (args.length == 0) {
            Log.log("No research class given on the command line.");
            return;
        }
        Log.log("Research class: " + args[0]);
        // The named class needs a public static main(String[]). Lookup failures propagate, and
        // exceptions from main arrive wrapped by Method.invoke.
        final Method main = Class.forName(args[0]).getMethod("main", String[].class);
        // The cast to Object passes the array as the single argument instead of spreading it as
        // varargs.
        main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
