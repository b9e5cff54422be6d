/*
 * A coroutine body that deletes stale temporary entries under a fixed shared-storage root path. It
 * lists the entries accepted by TempDirFilter and deletes each one recursively once its
 * last-modified time is more than an hour old, so recently touched ones stay. An exception during
 * listing or deletion is logged as a warning under the UploadManager tag and swallowed, so a
 * failed cleanup does not reach the caller.
 */
package app.channel;

import android.util.Log;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OrphanedTempCleanup extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    public OrphanedTempCleanup(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Nothing is captured, so create ignores value and builds a fresh arity-2 instance.
        return new OrphanedTempCleanup(2, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((OrphanedTempCleanup) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(result);
        try {
            File file = new File("/storage/emulated/0");
            if (!file.exists()) {
                return unit;
            }
            File[] listFiles = file.listFiles(new TempDirFilter());
            // listFiles returns null when the path is not a readable directory, and there is then
            // nothing to clean.
            if (listFiles == null) {
                return unit;
            }
            for (File entry : listFiles) {
                // lastModified returns 0 for an entry that vanished after listing, which makes it
                // look old. Deleting it then does nothing.
                long modified = entry.lastModified();
                // Only directories untouched for more than an hour are removed
                if (System.currentTimeMillis() - modified > 3600000) {
                    FilesKt.deleteRecursively(entry);
                }
            }
        } catch (Exception e) {
            Log.w("UploadManager", "Error during orphaned temp directory cleanup", e);
        }
        return unit;
    }
}
