// Stand-in for the vendor's profiling library (com.atlassian.util.profiling): a per-thread stack of
// named timers. While profiling is active each push starts a timer and each pop stops it; when the
// outermost timer stops, the nested timings ("[12ms] - name", indented by depth) go to the logger.
package com.atlassian.util.profiling;

import java.util.ArrayList;
import java.util.List;

public class UtilTimerStack
{
    private static volatile boolean active;
    private static volatile UtilTimerLogger logger;

    private static final ThreadLocal<Timer> current = new ThreadLocal<Timer>();

    private static class Timer
    {
        final String name;
        final Timer parent;
        final long start = System.currentTimeMillis();
        final List<Timer> children = new ArrayList<Timer>();
        long total;

        Timer(String name, Timer parent)
        {
            this.name = name;
            this.parent = parent;
        }

        void print(StringBuilder out, int depth)
        {
            for (int i = 0; i < depth; i++)
            {
                out.append("  ");
            }
            out.append('[').append(total).append("ms] - ").append(name).append('\n');
            for (Timer child : children)
            {
                child.print(out, depth + 1);
            }
        }
    }

    public static boolean isActive()
    {
        return active;
    }

    public static void setActive(boolean active)
    {
        UtilTimerStack.active = active;
        if (!active)
        {
            current.remove();
        }
    }

    public static void setLogger(UtilTimerLogger logger)
    {
        UtilTimerStack.logger = logger;
    }

    public static void push(String name)
    {
        if (!active)
        {
            return;
        }
        Timer parent = current.get();
        Timer timer = new Timer(name, parent);
        if (parent != null)
        {
            parent.children.add(timer);
        }
        current.set(timer);
    }

    /**
     * Stops the innermost timer; name is the name it was pushed with.
     */
    public static void pop(String name)
    {
        Timer timer = current.get();
        if (!active || timer == null)
        {
            return;
        }
        timer.total = System.currentTimeMillis() - timer.start;
        current.set(timer.parent);
        if (timer.parent == null)
        {
            current.remove();
            UtilTimerLogger target = logger;
            if (target != null)
            {
                StringBuilder out = new StringBuilder();
                timer.print(out, 0);
                target.log(out.toString());
            }
        }
    }
}
