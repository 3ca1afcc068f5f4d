package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.io.Reader
import java.util.concurrent.CancellationException
import okhttp3.Response
import pt.liga.iptv.domain.ProviderFailure

/**
 * Parses a response body with read and maps parse errors to FORMAT.
 */
private class XtreamJsonBlock(
    private val action: String,
    private val read: suspend (JsonReader) -> Any?,
) {
    suspend operator fun invoke(response: Response): Any? = try {
        response.body!!.charStream().let {
            val input = StalkerLiteralReader(it)
            val source: Reader = if (action.isBlank()) {
                MetadataReader(input, label = "xtream-control-size")
            } else input
            JsonReader(source).use { reader ->
                val root = read(reader)
                // With a blank action, the document must also end after the root value.
                if (action.isBlank() && reader.peek() != JsonToken.END_DOCUMENT) {
                    throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                }
                root
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: ProviderFailure) {
        throw exception
    } catch (exception: MalformedJsonException) {
        // MalformedJsonException is an IOException, so this catch must stay above the IOException
        // one.
        throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    } catch (exception: IOException) {
        throw exception
    } catch (exception: Exception) {
        // Anything else, such as an unexpected token type, becomes FORMAT.
        throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    }
}
