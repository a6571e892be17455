/*
 * The user settings the app hands the SDK (user id, hashed user id, profile, user-acquisition
 * parameters, wrapper name and version), kept in memory for the requests that follow.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.User
import io.privonor.wave.sdk.PrivonorUserProfile
import io.privonor.wave.sdk.UserAcquisitionParameters
import org.json.JSONObject

class UserStore {
    @Volatile
    var userId: String? = null
        private set

    @Volatile
    var hashedUserId: String? = null

    @Volatile
    var profile: PrivonorUserProfile? = null
        private set

    @Volatile
    var userAcquisitionParameters: UserAcquisitionParameters? = null
        private set

    @Volatile
    var wrapper: Pair<String, String>? = null
        private set

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setUserProfile(profile: PrivonorUserProfile?) {
        this.profile = profile
    }

    fun setUserAcquisitionParameters(parameters: UserAcquisitionParameters) {
        userAcquisitionParameters = parameters
    }

    fun update(wrapper: String, wrapperVersion: String) {
        this.wrapper = wrapper to wrapperVersion
    }

    /** The user block sent with ad requests. */
    fun toUser(): User {
        val profile = profile
        val ua = userAcquisitionParameters
        val wrapper = wrapper
        return User(
            user_id = userId,
            hashed_user_id = hashedUserId,
            profile = profile?.let {
                JSONObject().put("yearOfBirth", it.yearOfBirth).put("gender", it.gender).toString()
            },
            ua_parameters = ua?.let {
                JSONObject().put("source", it.source).put("campaign", it.campaign).toString()
            },
            wrapper = wrapper?.first,
            wrapper_version = wrapper?.second,
        )
    }
}
