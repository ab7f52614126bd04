package p.haeg.w

import org.json.JSONObject

/**
 * Builds a T from its JSON form.
 */
interface JSONObjectParser<T> {
    fun fromJSONObject(json: JSONObject?): T
}
