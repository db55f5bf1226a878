/*
 * Each overload passes its arguments straight to one method of its first argument and returns that
 * result unchanged, giving JVM-static entry points for these calls.
 */
package kotlin.streams.jdk8

import okhttp3.internal.huc.HttpURLConnectionImpl
import ru.mivera.lama.TMS.Batches.TaskUpdateService

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(cache: ClassValue<*>, type: Class<*>): Any? {
        return cache.get(type)
    }

    @JvmStatic
    fun m(service: TaskUpdateService, type: Class<*>): Any? {
        return service.getSystemService(type)
    }

    @JvmStatic
    fun m(connection: HttpURLConnectionImpl, field: String, defaultValue: Long): Long {
        return connection.getHeaderFieldLong(field, defaultValue)
    }

    @JvmStatic
    fun m(connection: HttpURLConnectionImpl): Long {
        return connection.getContentLengthLong()
    }
}
