package qj

import p.haeg.w.ab_2

/**
 * What a feature flow is created with: the publisher of the ad it follows.
 */
class a_2(val publisher: ab_2)
