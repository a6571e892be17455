/*
 * Converts a SentryEvent to and from a JSON object whose keys are listed in options, handing each
 * field to an adapter taken from the Moshi instance at construction. fromJson reads keys in any
 * order and rejects explicit nulls for required fields. It records in the bitmask result which of
 * platform, event_id, timestamp, sdk and tags were read. When all five were read it calls the
 * primary constructor directly; otherwise it calls a reflective constructor that takes the mask
 * and caches it in constructorCache. toJson writes all fifteen keys in options order.
 */
package io.privonor.wave.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.privonor.wave.SentryLevel
import com.squareup.moshi.Types
import java.lang.reflect.Constructor

class SentryEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SentryEvent>() {

    /**
     * selectName returns a key's position in this list, so this order must match the numbers in
     * the when of fromJson; a key not listed yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "message",
        "level",
        "platform",
        "event_id",
        "timestamp",
        "sdk",
        "logger",
        "release",
        "tags",
        "server_name",
        "environment",
        "breadcrumbs",
        "exception",
        "user",
        "contexts", )

    private val sentryMessageAdapter: JsonAdapter<SentryMessage> = moshi.adapter(
        SentryMessage::class.java,
        emptySet(),
        "sentryMessage", )

    private val levelAdapter: JsonAdapter<SentryLevel> = moshi.adapter(
        SentryLevel::class.java,
        emptySet(),
        "level", )

    /**
     * Shared by platform and event_id and requested the same way as nullableStringAdapter, so
     * fromJson enforces non-null through its ?: throw checks, not through the adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "platform", )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "timestamp", )

    private val sdkAdapter: JsonAdapter<SentrySdk> = moshi.adapter(
        SentrySdk::class.java,
        emptySet(),
        "sdk", )

    /**
     * Shared by logger, release, server_name and environment, whose nulls are kept as read.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "logger", )

    /**
     * Yields a read-only Map type, so fromJson casts the result to MutableMap to match the
     * constructor parameter.
     */
    private val tagsAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            String::class.java, ),
        emptySet(),
        "tags", )

    private val breadcrumbsAdapter: JsonAdapter<SentryBreadcrumbs> = moshi.adapter(
        SentryBreadcrumbs::class.java,
        emptySet(),
        "sentryBreadcrumbs", )

    private val exceptionAdapter: JsonAdapter<SentryEx> = moshi.adapter(
        SentryEx::class.java,
        emptySet(),
        "sentryException", )

    private val userAdapter: JsonAdapter<SentryUser> = moshi.adapter(
        SentryUser::class.java,
        emptySet(),
        "sentryUser", )

    private val contextsAdapter: JsonAdapter<SentryContexts> = moshi.adapter(
        SentryContexts::class.java,
        emptySet(),
        "sentryContexts", )

    @Volatile
    private var constructorCache: Constructor<SentryEvent>? = null

    override fun fromJson(reader: JsonReader): SentryEvent {
        reader.beginObject()
        // Starts with every bit set; reading a tracked field clears the bit at its constructor
        // position: platform 2, event_id 3, timestamp 4, sdk 5, tags 8.
        var result = -1
        var message:SentryMessage?=null
        var level:SentryLevel?=null
        var platform: String?=null
        var eventId: String?=null
        // Starts at 0L rather than null so the reflective constructor still gets a value for its
        // primitive long parameter when the timestamp key is absent.
        var timestamp:Long?=0L
        var sdk:SentrySdk?=null
        var logger:String?=null
        var release:String?=null
        var serverName:String?=null
        var environment:String?=null
        var breadcrumbs:SentryBreadcrumbs?=null
        var exception:SentryEx?=null
        var user:SentryUser?=null
        var contexts:SentryContexts?=null
        var tags: Map<String, String>? =null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // message and level are not tracked in the mask, and an explicit null for either
                // is kept.
                0 -> message = sentryMessageAdapter.fromJson(reader)
                1 -> level = levelAdapter.fromJson(reader)
                2 -> {
                    platform = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("platform", "platform", reader)
                    result = result and 0x4.inv()
                }
                3 -> {
                    eventId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("eventId", "event_id", reader)
                    result = result and 0x8.inv()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    result = result and 0x10.inv()
                }
                5 -> {
                    sdk = sdkAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdk", "sdk", reader)
                    result = result and 0x20.inv()
                }
                6 -> logger = nullableStringAdapter.fromJson(reader)
                7 -> release = nullableStringAdapter.fromJson(reader)
                8 -> {
                    // An explicit null for tags throws; an absent tags key leaves bit 8 set.
                    tags = tagsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tags", "tags", reader)
                    result = result and 0x100.inv()
                }
                9 -> serverName = nullableStringAdapter.fromJson(reader)
                10 -> environment = nullableStringAdapter.fromJson(reader)
                11 -> breadcrumbs = breadcrumbsAdapter.fromJson(reader)
                12 -> exception = exceptionAdapter.fromJson(reader)
                // user and contexts are required but not tracked in the mask: an explicit null
                // throws here, and an absent key throws missingProperty when the event is built.
                13 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sentryUser", "user", reader)
                14 -> contexts = contextsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sentryContexts", "contexts", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with 0x4, 0x8, 0x10, 0x20 and 0x100 cleared is -1 - 316 = -317, so this branch runs
        // only when all five tracked keys were read and the !! below cannot fail.
        if (result == -317) {
            @Suppress("UNCHECKED_CAST")
            return SentryEvent(
                sentryMessage = message,
                level = level,
                platform = platform!!,
                eventId = eventId!!,
                timestamp = timestamp!!,
                sdk = sdk!!,
                logger = logger,
                release = release,
                tags = tags as MutableMap<String, String>,
                serverName = serverName,
                environment = environment,
                sentryBreadcrumbs = breadcrumbs,
                sentryException = exception,
                sentryUser = user ?: throw Util.missingProperty("sentryUser", "user", reader),
                sentryContexts = contexts ?: throw Util.missingProperty("sentryContexts", "contexts", reader),
            )
        } else {
            // The parameter list is the fifteen properties in declaration order, then the int mask
            // and the marker type; any change to SentryEvent's parameters must be mirrored here
            // and in the newInstance arguments.
            val localConstructor: Constructor<SentryEvent> =
                this.constructorCache ?:
                SentryEvent::class.java.getDeclaredConstructor(
                    SentryMessage::class.java,
                    SentryLevel::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    SentrySdk::class.java,
                    String::class.java,
                    String::class.java,
                    MutableMap::class.java,
                    String::class.java,
                    String::class.java,
                    SentryBreadcrumbs::class.java,
                    SentryEx::class.java,
                    SentryUser::class.java,
                    SentryContexts::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER, ).also {
                    this.constructorCache = it }
            // result goes in as the mask, so every parameter whose bit is still set takes its
            // default value instead of the value passed. For example, an event without tags gives
            // -317 | 0x100 = -61, and tags takes its default.
            return localConstructor.newInstance(
                message,
                level,
                platform,
                eventId,
                timestamp,
                sdk,
                logger,
                release,
                tags,
                serverName,
                environment,
                breadcrumbs,
                exception,
                user ?: throw Util.missingProperty("sentryUser", "user", reader),
                contexts ?: throw Util.missingProperty("sentryContexts", "contexts", reader),
                result,
                null, )
        }
    }

    /**
     * A null SentryEvent must be written through a nullSafe wrapper; otherwise this throws.
     */
    override fun toJson(writer: JsonWriter, value: SentryEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written for each event, in options order, including nullable ones; how a
        // null is emitted is left to the writer.
        writer.beginObject()
        writer.name("message")
        sentryMessageAdapter.toJson(writer, value.sentryMessage)
        writer.name("level")
        levelAdapter.toJson(writer, value.level)
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("event_id")
        stringAdapter.toJson(writer, value.eventId)
        writer.name("timestamp")
        longAdapter.toJson(writer, value.timestamp)
        writer.name("sdk")
        sdkAdapter.toJson(writer, value.sdk)
        writer.name("logger")
        nullableStringAdapter.toJson(writer, value.logger)
        writer.name("release")
        nullableStringAdapter.toJson(writer, value.release)
        writer.name("tags")
        tagsAdapter.toJson(writer, value.tags)
        writer.name("server_name")
        nullableStringAdapter.toJson(writer, value.serverName)
        writer.name("environment")
        nullableStringAdapter.toJson(writer, value.environment)
        writer.name("breadcrumbs")
        breadcrumbsAdapter.toJson(writer, value.sentryBreadcrumbs)
        writer.name("exception")
        exceptionAdapter.toJson(writer, value.sentryException)
        writer.name("user")
        userAdapter.toJson(writer, value.sentryUser)
        writer.name("contexts")
        contextsAdapter.toJson(writer, value.sentryContexts)
        writer.endObject()
    }

    /**
     * The capacity 33 is the exact length of the label: 21 characters for "GeneratedJsonAdapter(",
     * 11 for "SentryEvent" and 1 for ")".
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("SentryEvent").append(')')
    }
}
