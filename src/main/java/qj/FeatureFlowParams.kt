package qj

import p.haeg.w.AdEventPublisher

/**
 * What a feature flow is created with: the publisher of the ad it follows.
 */
class FeatureFlowParams(val publisher: AdEventPublisher)
