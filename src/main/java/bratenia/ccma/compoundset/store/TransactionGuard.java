/*
 * Tracks nested transactions on a SetStore with a stack of opaque tokens. The outermost begin
 * starts a store batch and binds the guard to the calling thread. Later calls must come from that
 * thread and present the newest token. When the last token commits, the queued callbacks go to the
 * graphics thread; when it rolls back, the store is rolled back and the callbacks are dropped. An
 * inner rollback marks the guard so that begins and commits fail until the outermost level also
 * rolls back.
 */
package bratenia.ccma.compoundset.store;

import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks nested transactions on a {@link SetStore}.
 */
final class TransactionGuard
{
    private final SetStore store;
    private final LinkedList<Object> tokens = Lists.newLinkedList();
    private final List<Runnable> pendingOnCommit = Lists.newLinkedList();
    private boolean rollingBack = false;
    private Thread owningThread = null; 
    
    public TransactionGuard(SetStore store)
    {
        if (store == null) {
            throw new IllegalArgumentException();
        }
        this.store = store;
    }
    
    public Object beginTransaction() throws SQLException
    {
        checkNotRollingBack(); 

        if (this.tokens.isEmpty()) {
            
            this.store.beginBatch();
            assert (owningThread == null);
            owningThread = Thread.currentThread();
        } else {
            // Nested begins from another thread throw here, so one thread owns the whole stack.
            checkSameThread();
        }
        
        Object token = new Object();
        // Tokens are matched by identity against the last one. After begin A and begin B,
        // committing A throws "unexpected token" until B is finished.
        this.tokens.addLast(token);
        
        return token;
    }
    
    public void commitTransaction(Object token) throws SQLException
    {
        checkSameThread();
        
        checkToken(token);
        checkNotRollingBack();

        this.tokens.removeLast();        
        
        if (this.tokens.isEmpty()) {
            owningThread = null;
            this.store.beginBatch();
            // The callbacks are copied before the list is cleared, so the deferred graphics-thread
            // run sees this commit's callbacks even if a later transaction queues more.
            final Runnable[] callbacks = pendingOnCommit.toArray(new Runnable[pendingOnCommit.size()]);
            pendingOnCommit.clear();
            // Run the commit callbacks on the graphics thread.
            GraphicsThreads.runOnGraphicsThread(new Runnable(){
                @Override
                public void run()
                {
                    for (Runnable callback : callbacks) {
                        callback.run();
                    }
                }});
        } else {
            // nop
        }
    }
    
    public void rollbackTransaction(Object token)
    {
        checkSameThread();
        
        checkToken(token);
        this.tokens.removeLast();
        if (this.tokens.isEmpty()) {
            owningThread = null;
            this.rollingBack = false;
            this.store.rollback(); 
            this.pendingOnCommit.clear();
        } else {
            // Only an inner rollback sets the flag; the outermost rollback clears it.
            this.rollingBack = true;
        }
    }
    
    public void runOnCommit(Runnable callback, Object token)
    {
        // A null callback returns without checking the thread or token.
        if (callback != null) {
            checkSameThread();
            checkToken(token);
            this.pendingOnCommit.add(callback);
        }
    }

    /**
     * @return whether a nested rollback is in progress
     */
    public boolean isRollingBack()
    {
        return this.rollingBack;
    }
    
    private void checkToken(Object token) 
    {
        if (token == null) {
            throw new IllegalArgumentException();
        } else if (token != this.tokens.getLast()) {
            throw new RuntimeException("unexpected token");
        }
    }
    
    private void checkNotRollingBack()
    {
        if (this.rollingBack) {
            throw new RuntimeException("Can't commit a nested transaction once rollback is initiated");
        }
    }

    private void checkSameThread()
    {
        // With no transaction open the owner is null, so commit, rollback and runOnCommit throw
        // from any thread.
        if (owningThread != Thread.currentThread()) {
            throw new RuntimeException("All nested library method calls must be on the same thread!");
        }
    }
}
