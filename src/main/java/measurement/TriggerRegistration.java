/*
 * Turns one trigger into the framework request. It wraps the URI in a one-element list and reuses
 * WebTriggerRequest's conversion, so both paths build requests the same way.
 */
package measurement;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.Collections;

/** A single web trigger: one registration URI and the destination it was seen on. */
public final class TriggerRegistration {
    public final Uri registrationUri;
    public final Uri destination;

    public TriggerRegistration(Uri registrationUri, Uri destination) {
        this.registrationUri = registrationUri;
        this.destination = destination;
    }

    public WebTriggerRegistrationRequest toRequest() {
        return new WebTriggerRequest(Collections.singletonList(registrationUri), destination).toRequest();
    }
}
