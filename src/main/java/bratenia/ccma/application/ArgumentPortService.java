package bratenia.ccma.application;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.cmdline.ArgumentParser;
import bratenia.util.Strings;
import bratenia.util.command.NamedThread;
import bratenia.util.command.Sleeper;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Deque;
import java.util.List;

/**
 * This service allows subsequent JVMs to forward their arguments to a single argument-handling
 * JVM.  The service starts a server socket, and writes its port into a well-known lockfile.
 */
final class ArgumentPortService
{
    private static ServerSocket serverSocket;
    private static FileLock lockFile;
    private static boolean started;
    private static Deque<String> pendingArguments;


    static
    {
        serverSocket = null;
        lockFile = null;
        started = false;
        pendingArguments = Lists.newLinkedList();
    }


    // This class only has static methods, there is no need to ever instantiate.
    private ArgumentPortService()
                         throws IllegalArgumentException
    {
        throw new IllegalArgumentException();
    }


    /**
     * Send the arguments to a running instance of the program.
     * @return True if success, false if failure.
     * @throws IllegalArgumentException if args is null.
     */
    public static boolean sendArgumentsToRunningInstance(String[] args)
    {
        boolean success = false;

        // Bad argument checks.
        if (args == null)
        {
            throw new IllegalArgumentException();
        }

        // Read the port number in the lockfile.
        int port = -1;
        Path lockFile = AppPaths.getLockFile();
        if (Files.exists(lockFile))
        {
            try
            {
                try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.READ))
                {
                    ByteBuffer buffer = ByteBuffer.allocate(64);
                    // The port number is stored as ASCII text starting at byte offset 3, matching
                    // the write in becomeArgumentServer.
                    channel.read(buffer, 3);
                    // Unread bytes of the 64-byte buffer are zero. trim() removes them because
                    // they count as control characters, so only the port digits are left.
                    String text = new String(buffer.array()).trim();
                    if (text != null)
                    {
                        try
                        {
                            port = Integer.parseInt(text);
                        }
                        catch (NumberFormatException nfe)
                        {
                            Log.log("ERROR: corrupt lockfile.  Ignoring it.");
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                Log.log("Warning: couldn't read lockfile. Ignoring it.");
            }
        }

        // Send the arguments.
        if (port != -1)
        {
             try
             {
                 // A null host name resolves to the loopback address, which is the interface the
                 // server socket listens on.
                 Socket socket = new Socket(InetAddress.getByName(null), port);
                 OutputStream output = socket.getOutputStream();
                 OutputStreamWriter writer = new OutputStreamWriter(output);
                 BufferedWriter bufferedWriter = new BufferedWriter(writer);

                 // Wrap args in quotes to communicate space-separated arguments together.
                 StringBuffer buffer = new StringBuffer();
                 for (String arg : args)
                 {
                     // File arguments are sent as absolute paths, since the running instance
                     // resolves relative ones against its own working directory.
                     if (!arg.startsWith("-"))
                     {
                         arg = new File(arg).getAbsolutePath();
                     }
                     // Only spaces trigger quoting, and quotes already inside an argument are not
                     // escaped.
                     boolean containsSpace = (arg.indexOf(' ') != -1);
                     if (containsSpace)
                     {
                         buffer.append('"');
                         buffer.append(arg);
                         buffer.append('"');
                     }
                     else
                     {
                         buffer.append(arg);   
                     }
                     buffer.append(" ");
                 }

                 bufferedWriter.write(buffer.toString().trim());
                 bufferedWriter.flush();
                 // Closing the writer ends the stream; the listener reads until end of stream, so
                 // this close marks the end of one message.
                 bufferedWriter.close();
                 socket.close();
                 success = true;
             }
             catch (Exception ex)
             {
                 Log.log("Warning: found lockfile but can't connect to other JVM");
                 if (!(ex instanceof ConnectException))
                 {
                     Log.logException(ex);
                 }
             }
        }

        return success;
    }


    /**
     * Locks the lockfile, starts the server socket and writes the server socket's port
     * number to the lockfile.  The lock on the first byte is kept while the service runs.
     * @return True if this JVM became the argument server.
     */
    public static boolean becomeArgumentServer()
    {
        // Each of the steps below runs only if every earlier step succeeded.
        boolean success = true;
        Path lockFile = AppPaths.getLockFile();

        FileChannel channel = null;
        FileLock readLock = null;

        // Lockfile grab.
        if (success)
        {
            try
            {
                channel = FileChannel.open(lockFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                // The lockfile is removed when the JVM exits, and also explicitly by stopService.
                lockFile.toFile().deleteOnExit();

                // Grab the write lock on the first byte.
                ArgumentPortService.lockFile = channel.tryLock(0, 1, false);
                if (ArgumentPortService.lockFile == null)
                {
                    // The lock is held by another JVM; give it a few tries to finish initializing.
                    for (int i = 0; i < 5; i++)
                    {
                        Sleeper.sleep(100);
                        // Bytes 1-2 are the initialization lock, held by the owner until the port
                        // is written; acquiring it here only means the other JVM has finished
                        // writing.
                        FileLock tryRead = channel.tryLock(1, 2, false);
                        if (tryRead != null)
                        {
                            break;
                        }
                    }

                    // No success, bail out.
                    success = false;
                }
                else
                {
                    // Grab the initialization lock.
                    readLock = channel.tryLock(1, 2, false);
                    if (readLock == null)
                    {
                        Log.log("WARNING: acquired write lock for lockfile but unable to aquire initialization lock");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.logWithCause("ERROR: couldn't start argument port server.  Lockfile was locked.", ex);
                success = false;
            }
        }

        // Prepare the server socket.
        if (success)
        {
            serverSocket = createServerSocket();
            if (serverSocket == null)
            {
                success = false;
                Log.log("Couldn't create server socket for ArgumentPortService.");
            }
        }

        // Write the port info.
        if (success)
        {
            try
            {
                 ByteBuffer buffer = ByteBuffer.wrap(("" + serverSocket.getLocalPort()).getBytes());
                 channel.truncate(0);
                 // The port is written at offset 3, leaving bytes 0-2 for the lock ranges;
                 // sendArgumentsToRunningInstance reads from the same offset.
                 channel.write(buffer, 3);
                 channel.force(true);

                 // Release the initialization lock.
                 readLock.release();
            }
            catch (Exception ex)
            {
                 Log.logWithCause("ERROR: couldn't initialize lockfile: ", ex);
            }
        }

        // Clean up on failed setup.
        if (!success)
        {
            try
            {
                if (serverSocket != null)
                {
                    serverSocket.close();
                }
            }
            catch (IOException ioe)
            {
                Log.logException(ioe);
            }
            serverSocket = null;
        }

        return success;
    }


    /**
     * Activate the ArgumentPortService.
     * This method causes all pending arguments to be processed, and allows later arguments to be
     * immediately processed also.
     */
    public static void processPendingArguments()
    {
        // The pending arguments are handled on a separate thread, so main does not wait for them
        // while the listener may be holding the monitor.
        NamedThread activator = new NamedThread("ArgumentPortServiceActivator")
        {
            @Override
            public void run()
            {
                synchronized (pendingArguments)
                {
                    if (!started)
                    {
                        started = true;
                        // started is set under the same monitor the listener uses, so every
                        // message is either queued and drained here or processed directly, and
                        // none is lost.
                        while (!pendingArguments.isEmpty())
                        {
                            processArguments(pendingArguments.removeFirst());
                        }
                    }
                    else
                    {
                        assert (pendingArguments.isEmpty());
                    }
                }
            }
        };

        activator.start();
    }


    /**
     * Stops the ArgumentPortService and releases the lockfile.
     * @throws IllegalArgumentException if the service was never started.
     */
    public static boolean stopService()
    {
        boolean ok = true;

        if (serverSocket == null)
        {
            throw new IllegalArgumentException("Can't shut down ArgumentPortService, because it was never started");
        }

        try
        {
            serverSocket.close();
            lockFile.release();
            // Closing the channel belongs to the lock field, so the field is cleared only after
            // the release and the close have both succeeded.
            lockFile.channel().close();
            lockFile = null;
            PathUtil.deleteFile(AppPaths.getLockFile());
        }
        catch (Exception ignored)
        {
            ok = false;
            Log.log("WARNING: couldn't release lockfile: " + ignored);
        }

        return ok;
    }


    /**
     * Constructs a new server socket.
     * @return Null on error, or the bound server socket on success.
     */
    private static ServerSocket createServerSocket()
    {
        ServerSocket serverSocket = null;

        try
        {
            // Listen as a localhost-only socket.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
            new ListenerThread(serverSocket);
            return serverSocket;
        }
        catch (Exception ex)
        {
            Log.logWithCause("ERROR: couldn't create ArgumentPortService server socket!", ex);
            if (serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException ioe)
                {
                    Log.logException(ioe);
                }
            }
            return null;
        }
    }


    private static void processArguments(String args)
    {
        // A blank message, such as from a sender that passed no arguments, is ignored.
        if (!Strings.isBlank(args))
        {
            List<ModuleLaunchTask> tasks = ArgumentParser.parse(args);

            Log.log(new StringBuilder()
                .append('[')
                .append("apservice commandline: ")
                .append('\'')
                .append(args)
                .append('\'')
                .append(']')
                .toString());
            
            if (tasks == null)
            {
                Log.log("WARNING: couldn't parse apservice args: " + args);
            }
            else
            {
                for (ModuleLaunchTask task : tasks)
                {
                    task.launch();
                }
            }
        }
    }


    private static class ListenerThread extends NamedThread
    {
        private final ServerSocket socket;

        public ListenerThread(ServerSocket socket)
        {
            super("ArgumentPortService");
            if (socket == null)
            {
                throw new IllegalArgumentException();
            }
            this.socket = socket;
            // The thread is a daemon, so a blocked accept() never keeps the JVM running.
            setDaemon(true);
            start();
        }

        @Override
        public void run()
        {
            boolean done = false;
            while (!done)
            {
                try
                {
                    // Read the arguments from the data stream, bail when its closed.
                    Socket receipt = socket.accept();
                    InputStream stream = receipt.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(stream);
                    BufferedReader reader = new BufferedReader(streamReader);
                    StringWriter writer = new StringWriter();
                    // The reader blocks until the sender closes its side of the connection. The
                    // accepted socket itself is never closed here.
                    PathUtil.copyReader(reader, writer, 128);
                    String data = writer.toString();

                    // If the ArgumentPort has been enabled, process immediately.  Otherwise, queue them.
                    synchronized (pendingArguments)
                    {
                        if (started)
                        {
                            // processArguments runs while holding the monitor, so the launches
                            // happen one at a time, in the order the messages arrived.
                            processArguments(data);
                        }
                        else
                        {
                            pendingArguments.addLast(data);
                        }
                    }
                }
                catch (SocketException ex)
                {
                    // The server socket was closed when the ArgumentPortService was shut down.
                    done = true;
                }
                catch (Throwable ourEx)
                {
                    // Consume all other exceptions so the service keeps running.
                   Log.logWithCause("Error in ArgumentPortService.", ourEx); 
                }
            }

            Log.log("ArgumentPortService thread has stopped.");
        }
    }
}
