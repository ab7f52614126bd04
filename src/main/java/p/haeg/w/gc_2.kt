package p.haeg.w

import qj.a_2

/**
 * The base of a feature flow: the subscriptions it fills in are made on create and undone on finish.
 */
abstract class gc_2 {
    protected val eventsData = mutableListOf<bb_2<*>>()
    private var publisher: ab_2? = null

    abstract fun fillEventsData()

    open fun create(params: a_2): gc_2? {
        fillEventsData()
        publisher = params.publisher
        eventsData.forEach { params.publisher.a(it) }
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
    open fun onAdFilterDataExtracted(v0: v0_2?) {
        if (v0?.l() == true) finish()
    }

    fun finish() {
        eventsData.forEach { publisher?.b(it) }
    }
}
