package p.haeg.w

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The events of an ad's life that feature flows subscribe to.
 */
enum class AdEvent {
    ON_AD_DISPLAYED,
    ON_FEATURE_DATA_PREPARED,
    ON_AD_LOADED,
    ON_AD_BLOCKED,
    ON_AD_CLOSED,
    ON_PARAMS_READY,
    ON_REVENUE_EXTRACTED,
    ON_AD_CLICKED
}

/**
 * One subscription: the callback gets the data sent with its event.
 */
class EventSubscription<T>(val event: AdEvent, private val callback: (T?) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun invoke(data: Any?) = callback(data as T?)
}

/**
 * An ad's event publisher. Subscriptions may change while an event is being sent.
 */
class AdEventPublisher {
    private val subscriptions = CopyOnWriteArrayList<EventSubscription<*>>()

    fun subscribe(subscription: EventSubscription<*>) {
        subscriptions.add(subscription)
    }

    fun unsubscribe(subscription: EventSubscription<*>) {
        subscriptions.remove(subscription)
    }

    fun send(event: AdEvent, data: Any?) {
        subscriptions.filter { it.event == event }.forEach { it.invoke(data) }
    }
}
