/*
 * A channel-backed flow that runs its producer block through ChannelFlowBase.collect, then throws
 * IllegalStateException if the collector's channel is still open, which requires the block to end
 * by awaiting close. create builds a new instance that keeps the same block but takes a new
 * context, capacity and overflow policy.
 */
package app.quatano.flow

import channels.BufferPolicy
import channels.ProducerScope
import channels.SendingCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function2

class CallbackFlow<T>(
    @JvmField val block: Function2<ProducerScope<T>, Continuation<Unit>, Any?>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferPolicy
) : ChannelFlowBase<T>(block, context, capacity, onBufferOverflow) {
    override suspend fun collect(collector: ProducerScope<T>) {
      super.collect(collector)

      // After the block completes, its channel must already be closed.
      if (!(collector as SendingCollector<T>).channel.isClosed()) {
        throw IllegalStateException("'awaitClose { yourCallbackOrListener.cancel() }' should be used" +
                " in the end of callbackFlow block.\n" + "Otherwise, a callback/listener may leak in case of " +
                "external cancellation.\n" + "See callbackFlow API documentation for the details.")
      }
    }

    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferPolicy): ChannelFlowBase<T> =
        CallbackFlow(block, context, capacity, onBufferOverflow)
}
