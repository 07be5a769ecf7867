// Stand-in (Google+): loaded people.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PersonBuffer extends DataBuffer<Person> {
    public PersonBuffer(List<Person> items) {
        super(items);
    }
}
