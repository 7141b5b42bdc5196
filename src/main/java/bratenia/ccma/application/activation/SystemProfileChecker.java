package bratenia.ccma.application.activation;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sets the dialog's profileWritable flag, then refreshes the dialog on the graphics thread.
 */
class SystemProfileChecker implements Runnable
{
    final ActivationDialogHierarchyListener listener ;

    SystemProfileChecker(final ActivationDialogHierarchyListener listener)
    {
        this.listener = listener ;
    }

    @Override
    public void run()
    {
        // The false argument asks for the license path in the system profile, not in the user
        // profile.
        Path testPath = Activation.getInstance().getLicenseFilePath(false) ;

        // A system profile location is writable if :
        //     1. The license file is there and is writable
        //  or 2. The file doesn't exist and its nearest existing ancestor directory is writable

        if (Files.exists(testPath))
        {
            listener.dialog.profileWritable = Files.isWritable(testPath) ;
        }
        else
        {
            testPath = testPath.getParent() ;

            // Walks up to the nearest existing ancestor, since the directories below it could be
            // created there. If none exists the path becomes null.
            while (testPath != null && !Files.exists(testPath))
                testPath = testPath.getParent() ;

            listener.dialog.profileWritable = Files.isWritable(testPath) ;

            if (!listener.dialog.profileWritable)
                Log.log("WARNING: System profile unusable, cannot write to: " + testPath) ;
        }

        // The refresh touches Swing components, so it is passed to the graphics thread and not run
        // on this checker thread.
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                listener.dialog.refreshDisplay() ;
            }
        }) ;
    }

}
