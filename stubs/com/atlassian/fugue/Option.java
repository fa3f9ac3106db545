// Stand-in for the vendor's functional library (com.atlassian.fugue): an optional value, either
// some(value) or none.
package com.atlassian.fugue;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.NoSuchElementException;

public abstract class Option<A>
{
    private static final Option<Object> NONE = new Option<Object>()
    {
        public boolean isDefined()
        {
            return false;
        }

        public Object get()
        {
            throw new NoSuchElementException("none");
        }

        @Override
        public String toString()
        {
            return "none()";
        }
    };

    private Option()
    {
    }

    /**
     * @throws NullPointerException for a null value; use {@link #option(Object)} for values that may
     *         be null
     */
    public static <A> Option<A> some(A value)
    {
        if (value == null)
        {
            throw new NullPointerException("some(null)");
        }
        return new Some<A>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none()
    {
        return (Option<A>) NONE;
    }

    /**
     * @return none for null, else some(value)
     */
    public static <A> Option<A> option(A value)
    {
        return value == null ? Option.<A>none() : some(value);
    }

    public abstract boolean isDefined();

    public final boolean isEmpty()
    {
        return !isDefined();
    }

    /**
     * @throws NoSuchElementException when none
     */
    public abstract A get();

    public final A getOrNull()
    {
        return isDefined() ? get() : null;
    }

    public final A getOrElse(A other)
    {
        return isDefined() ? get() : other;
    }

    public final A getOrElse(Supplier<? extends A> other)
    {
        return isDefined() ? get() : other.get();
    }

    /**
     * @return none when none or when the function gives null, else some of its result
     */
    public final <B> Option<B> map(Function<? super A, ? extends B> f)
    {
        return isDefined() ? Option.<B>option(f.apply(get())) : Option.<B>none();
    }

    private static final class Some<A> extends Option<A>
    {
        private final A value;

        Some(A value)
        {
            this.value = value;
        }

        public boolean isDefined()
        {
            return true;
        }

        public A get()
        {
            return value;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Some && value.equals(((Some<?>) o).value);
        }

        @Override
        public int hashCode()
        {
            return value.hashCode();
        }

        @Override
        public String toString()
        {
            return "some(" + value + ")";
        }
    }
}
