// Stand-in (Google+): the signed-in person and the circle of people from gms_play.json.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServices;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        JSONObject a = client.services().account();
        return new Person(a.optString("personId"), a.optString("name"), PlayServices.imageUrl(a));
    }

    /** All the people in one page, so the page token is not used. */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        final List<Person> people = new ArrayList<>();
        for (JSONObject p : client.services().list("people"))
            people.add(new Person(p.optString("id"), p.optString("name"), PlayServices.imageUrl(p)));
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            public Status getStatus() {
                // The status is always success in this stub, unlike Google+, where loading people
                // can fail.
                return new Status(ConnectionResult.SUCCESS);
            }
        });
    }
}
