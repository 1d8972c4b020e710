/*
 * Models the messages of a snapshot exchange on a stream: an incoming request, whether the stream
 * can support a snapshot, and the result of producing one. Each concrete message is created with a
 * stream id and the requester, which satisfy the two abstract members of the sealed base, so
 * handlers can read them without knowing the subtype. Because every level is sealed, a `when` over
 * Snapshot or any of its three branches can be exhaustive. Concrete classes are serializable, and
 * each writes its own equals, hashCode and toString over its constructor values.
 */
package com.calmevo.video.conference.internal.comm_center.call

import kotlinx.serialization.Serializable

internal sealed class Snapshot {

    /**
     * Only the alias defines identity: equals and hashCode both use it alone, so two instances
     * with the same alias match as map or set keys.
     */
    @Serializable
    class Requestor(val alias: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Requestor) return false

            if (alias != other.alias) return false

            return true
        }

        override fun hashCode(): Int {
            return alias.hashCode()
        }

        override fun toString(): String {
            return "Requestor(alias=$alias)"
        }
    }

    /**
     * Each concrete subclass overrides this with a constructor property, so it is fixed once the
     * message is built.
     */
    abstract val requestor: Requestor

    abstract val streamId: String

    /**
     * Request has one subtype, so a `when` over Request needs only the Received branch.
     */
    sealed class Request : Snapshot() {

        @Serializable
        class Received(
            override val streamId: String,
            override val requestor: Requestor,
        ) : Request() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Received) return false

                if (streamId != other.streamId) return false
                if (requestor != other.requestor) return false

                return true
            }

            override fun hashCode(): Int {
                // Mixes the same two fields equals compares, so equal messages share a hash; e.g.
                // streamId hash 1 and requestor hash 2 give 31 * 1 + 2 = 33.
                var result = streamId.hashCode()
                result = 31 * result + requestor.hashCode()
                return result
            }

            override fun toString(): String {
                return "Received(streamId=$streamId, requestor=$requestor)"
            }
        }
    }

    sealed class Support : Snapshot() {

        @Serializable
        class Success(
            override val streamId: String,
            override val requestor: Requestor,
        ) : Support() {

            /**
             * Always true and not a constructor value; equals, hashCode and toString ignore it, so
             * only streamId and requestor decide equality.
             */
            val supported: Boolean = true

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Success) return false

                if (streamId != other.streamId) return false
                if (requestor != other.requestor) return false

                return true
            }

            override fun hashCode(): Int {
                var result = streamId.hashCode()
                result = 31 * result + requestor.hashCode()
                return result
            }

            override fun toString(): String {
                return "Success(streamId=$streamId, requestor=$requestor)"
            }
        }

        @Serializable
        class Error(
            override val streamId: String,
            override val requestor: Requestor,
            val reason: Reason,
        ) : Support() {

            /**
             * Starts false and can be changed only from inside Error; like the Success flag, it
             * plays no part in equality, hashing or toString.
             */
            var supported: Boolean = false
                private set

            /**
             * A nested type distinct from Response.Error.Reason, so the two must be told apart by
             * their enclosing class where both are used.
             */
            @Serializable
            enum class Reason { NOT_IMPLEMENTED, NO_VIDEO, MUTED_VIDEO }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Error) return false

                if (streamId != other.streamId) return false
                if (requestor != other.requestor) return false
                // Two errors for the same stream and requester are unequal when their reasons
                // differ.
                if (reason != other.reason) return false

                return true
            }

            override fun hashCode(): Int {
                var result = streamId.hashCode()
                result = 31 * result + requestor.hashCode()
                // Enum hashCode is the identity hash of the constant, so this result is stable
                // within one process but not across runs.
                result = 31 * result + reason.hashCode()
                return result
            }

            override fun toString(): String {
                return "Error(streamId=$streamId, requestor=$requestor, reason=$reason)"
            }
        }
    }

    sealed class Response : Snapshot() {

        @Serializable
        class Success(
            override val streamId: String,
            override val requestor: Requestor,
            val snapshotUrl: String,
            val userUploadId: String
        ) : Response() {
            /**
             * All four constructor values take part, so results that differ only in upload id or
             * URL are distinct.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Success) return false

                if (streamId != other.streamId) return false
                if (requestor != other.requestor) return false
                if (snapshotUrl != other.snapshotUrl) return false
                if (userUploadId != other.userUploadId) return false

                return true
            }

            override fun hashCode(): Int {
                var result = streamId.hashCode()
                result = 31 * result + requestor.hashCode()
                result = 31 * result + snapshotUrl.hashCode()
                result = 31 * result + userUploadId.hashCode()
                return result
            }

            override fun toString(): String {
                return "Success(streamId=$streamId, requestor=$requestor, snapshotUrl=$snapshotUrl, userUploadId=$userUploadId)"
            }
        }

        @Serializable
        class Error(
            override val streamId: String,
            override val requestor: Requestor,
            val reason: Reason,
        ) : Response() {

            /**
             * Nested in Response.Error, separate from the Support error reasons, even though both
             * are named Reason.
             */
            @Serializable
            enum class Reason { GENERIC, CAPTURE_FAILED, UPLOAD_FAILED }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Error) return false

                if (streamId != other.streamId) return false
                if (requestor != other.requestor) return false
                if (reason != other.reason) return false

                return true
            }

            override fun hashCode(): Int {
                var result = streamId.hashCode()
                result = 31 * result + requestor.hashCode()
                // As with the support error, the enum's identity hash makes this value differ
                // between runs of the process.
                result = 31 * result + reason.hashCode()
                return result
            }

            override fun toString(): String {
                return "Error(streamId=$streamId, requestor=$requestor, reason=$reason)"
            }
        }
    }
}
