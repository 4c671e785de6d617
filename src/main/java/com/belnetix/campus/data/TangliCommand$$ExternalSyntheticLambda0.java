/*
 * Predicate that holds the list passed to its constructor and, for each Timetable.Course tested,
 * returns TangliCommand.$r8$lambda$nwF8U4L1VCKwqzrN2weAt8j2NBQ called with that list and the
 * course.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class TangliCommand$$ExternalSyntheticLambda0 implements Predicate {
    public final List f$0;

    public TangliCommand$$ExternalSyntheticLambda0(ArrayList list) {
        this.f$0 = list;
    }

    @Override
    public final boolean test(Object obj) {
        return TangliCommand.$r8$lambda$nwF8U4L1VCKwqzrN2weAt8j2NBQ(this.f$0, (Timetable.Course) obj);
    }
}
