package app.channel;

import T.I0_2;
import T.V0_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes one chunk's bytes to tempDir/chunk_<chunkIndex>. A repeated index overwrites the earlier
 * chunk file.
 */
public final class ChunkWriter extends N0.i_2 implements U0.p_2 {
    public final int chunkIndex;
    public final byte[] data;
    public final UploadSession uploader;

    public ChunkWriter(UploadSession uploader, int chunkIndex, byte[] data, L0.d_2 continuation) {
        super(2, continuation);
        this.uploader = uploader;
        this.chunkIndex = chunkIndex;
        this.data = data;
    }

    @Override
    public final L0.d_2 create(Object value, L0.d_2 continuation) {
        int chunkIndex = this.chunkIndex;
        byte[] data = this.data;
        return new ChunkWriter(this.uploader, chunkIndex, data, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ChunkWriter writer = (ChunkWriter) create((f1.t_2) scope, (L0.d_2) continuation);
        I0.m unit = I0.m.a;
        // The result of invokeSuspend is dropped, so invoke always returns unit.
        writer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        BufferedOutputStream bufferedOutputStream;
        try {
            M0.a_2 coroutineSingletons = M0.a_2.COROUTINE_SUSPENDED;
            I0_2.b(result);
            File file = new File(this.uploader.tempDir, "chunk_" + this.chunkIndex);
            // FileOutputStream truncates any existing file. Writes go through a 65536-byte (64
            // KiB) buffer.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 65536);
            byte[] bytes = this.data;
            // On a write failure, the stream and the throwable go to V0_2.a, and then the same
            // throwable is rethrown.
            try {
                bufferedOutputStream.write(bytes);
            } catch (Throwable th) {
                V0_2.a(bufferedOutputStream, th);
                throw th;
            }
            // Closing flushes the buffer, so an IOException can also surface here.
            bufferedOutputStream.close();
        } catch (Throwable th) {
            // Checked exceptions such as IOException leave unwrapped.
            throw rethrow(th);
        }
        return I0.m.a;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
