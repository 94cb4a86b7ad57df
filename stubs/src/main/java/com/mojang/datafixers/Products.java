// Stand-in for the host's com.mojang.datafixers.Products: holds only what the mod uses.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import java.util.List;
import java.util.function.Function;

/** Groups of wrapped fields (P1 to P6) that are combined into one value by apply. */
public interface Products {

    record P1<F extends K1, T1>(App<F, T1> t1) {
        public <T2, T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P5<F, T2, T3, T4, T5, T6> other) {
            return new P6<>(t1, other.t1(), other.t2(), other.t3(), other.t4(), other.t5());
        }

        /**
         * Unlike the library, whose P1 applies through instance.map(function, t1), this stub sends
         * every product through combine as an Object array and casts each value back by its
         * position.
         */
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.combine(List.of(t1), values -> function.apply((T1) values[0]));
        }
    }

    record P5<F extends K1, T1, T2, T3, T4, T5>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4, t5), values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4]));
        }
    }

    record P6<F extends K1, T1, T2, T3, T4, T5, T6>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4, t5, t6), values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5]));
        }
    }
}
