package p.haeg.w

import qj.FeatureFlowParams

/**
 * The base of a feature flow: the subscriptions it fills in are made on create and undone on finish.
 */
abstract class FeatureFlow {
    protected val eventsData = mutableListOf<EventSubscription<*>>()
    private var publisher: AdEventPublisher? = null

    abstract fun fillEventsData()

    open fun create(params: FeatureFlowParams): FeatureFlow? {
        fillEventsData()
        publisher = params.publisher
        eventsData.forEach { params.publisher.subscribe(it) }
        return this
    }

    fun performAction(onResult: ((Unit) -> Unit)? = null) {
        prepareAction<Any>(null, onResult)
    }

    abstract fun <T> prepareAction(data: T?, onResult: ((Unit) -> Unit)?)

    abstract fun releaseResources()

    abstract fun stop()

    /**
     * An ad whose data could not be extracted is not followed any further.
     */
    open fun onAdFilterDataExtracted(data: ExtractedAdData?) {
        if (data?.isEmpty() == true) finish()
    }

    fun finish() {
        eventsData.forEach { publisher?.unsubscribe(it) }
    }
}
