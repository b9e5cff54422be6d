package app.channel;

import T.I0_2;

import android.util.Log;

import java.io.File;

/**
 * Removes root entries of primary shared storage that pass TempDirFilter and are more than an hour
 * old. Errors are logged and never propagated to the caller.
 */
public final class OrphanedTempCleanup extends N0.i_2 implements U0.p_2 {

    public OrphanedTempCleanup(int arity, L0.d_2 continuation) {
        super(arity, continuation);
    }

    @Override
    public final L0.d_2 create(Object value, L0.d_2 continuation) {
        // Ignores value and always builds a fresh instance with arity 2.
        return new OrphanedTempCleanup(2, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((OrphanedTempCleanup) create((f1.t_2) scope, (L0.d_2) continuation)).invokeSuspend(I0.m.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        I0.m unit = I0.m.a;
        M0.a_2 coroutineSingletons = M0.a_2.COROUTINE_SUSPENDED;
        I0_2.b(result);
        try {
            File file = new File("/storage/emulated/0");
            if (!file.exists()) {
                return unit;
            }
            // listFiles returns null when the path cannot be read or is not a directory, so
            // nothing is removed.
            File[] listFiles = file.listFiles(new TempDirFilter());
            if (listFiles == null) {
                return unit;
            }
            for (File entry : listFiles) {
                // lastModified returns 0 for an entry that has disappeared, which makes it count
                // as old.
                long modified = entry.lastModified();
                // Only directories untouched for more than an hour are removed
                if (System.currentTimeMillis() - modified > 3600000) {
                    if (S0.j_2.a(entry)) {
                        entry.getName();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("UploadManager", "Error during orphaned temp directory cleanup", e);
        }
        return unit;
    }
}
