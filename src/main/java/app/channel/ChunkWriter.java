/*
 * Writes one upload chunk to disk as a coroutine body. The bytes in data go to a file named chunk_
 * plus the index, inside the temporary directory that the UploadSession returns. create copies the
 * three captured values into a new instance bound to the given continuation. invoke builds that
 * copy and runs invokeSuspend at once, and invokeSuspend does the blocking file write. Failures,
 * including checked exceptions, leave through rethrow unchanged.
 */
package app.channel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ChunkWriter extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final int chunkIndex;
    public final byte[] data;
    public final UploadSession uploader;

    /**
     * Arity 2 matches the two parameters of Function2: the scope and the continuation.
     */
    public ChunkWriter(UploadSession uploader, int chunkIndex, byte[] data, Continuation continuation) {
        super(2, continuation);
        this.uploader = uploader;
        this.chunkIndex = chunkIndex;
        this.data = data;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ChunkWriter(this.uploader, this.chunkIndex, this.data, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The body never suspends: invokeSuspend either returns Unit or throws. So the chunk is
        // fully written and closed when invoke returns, and invoke discards that return and
        // answers Unit itself.
        ChunkWriter writer = (ChunkWriter) create(scope, continuation);
        Unit unit = Unit.INSTANCE;
        writer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        BufferedOutputStream bufferedOutputStream;
        try {
            ResultKt.throwOnFailure(result);
            // FileOutputStream truncates an existing file. A second write with the same index in
            // the same directory therefore replaces the earlier chunk instead of appending to it.
            File file = new File(this.uploader.getTempDir(), "chunk_" + this.chunkIndex);
            // If the temporary directory does not exist, FileOutputStream throws
            // FileNotFoundException, which leaves through rethrow. Writes are batched through a
            // 65536-byte buffer.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 65536);
            // On a write failure, the stream is closed with the throwable, and then the same
            // throwable is rethrown.
            try {
                bufferedOutputStream.write(this.data);
            } catch (Throwable th) {
                CloseableKt.closeFinally(bufferedOutputStream, th);
                throw th;
            }
            bufferedOutputStream.close();
        } catch (Throwable th) {
            // rethrow never returns, and it throws th as it is; the throw keyword here is there
            // only so the compiler sees the branch end.
            throw rethrow(th);
        }
        return Unit.INSTANCE;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
