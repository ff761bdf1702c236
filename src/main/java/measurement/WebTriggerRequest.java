/*
 * Turns the stored list and destination into the framework's request, with no checks of its own.
 */
package measurement;

import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

/** A web trigger registration: its registration URIs and the destination they were seen on. */
public final class WebTriggerRequest {
    public final List<Uri> registrationUris;
    public final Uri destination;

    public WebTriggerRequest(List<Uri> registrationUris, Uri destination) {
        this.registrationUris = registrationUris;
        this.destination = destination;
    }

    public WebTriggerRegistrationRequest toRequest() {
        // Each URI becomes its own WebTriggerParams with default settings, in list order. The
        // builder then pairs that list with the destination, and an empty list reaches it
        // unchanged.
        return new WebTriggerRegistrationRequest.Builder(registrationUris.stream()
                .map(uri -> new WebTriggerParams.Builder(uri).build()).collect(Collectors.toList()), destination).build();
    }
}
