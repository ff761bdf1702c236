/*
 * Turns the stored list and origin into the framework's request, with no checks of its own.
 */
package measurement;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

/** A web source registration: its registration URIs and the top origin they were seen on. */
public final class WebSourceRequest {
    public final List<Uri> registrationUris;
    public final Uri topOriginUri;

    public WebSourceRequest(List<Uri> registrationUris, Uri topOriginUri) {
        this.registrationUris = registrationUris;
        this.topOriginUri = topOriginUri;
    }

    public WebSourceRegistrationRequest toRequest() {
        // Each URI becomes its own WebSourceParams with default settings, in list order. The
        // builder then pairs that list with the top origin, and an empty list reaches it
        // unchanged.
        return new WebSourceRegistrationRequest.Builder(registrationUris.stream()
                .map(uri -> new WebSourceParams.Builder(uri).build()).collect(Collectors.toList()), topOriginUri).build();
    }
}
