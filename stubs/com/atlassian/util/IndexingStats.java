// Stand-in for a vendor utility (com.atlassian.util): counts the operations of an indexing run and
// their total time, per operation name.
package com.atlassian.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexingStats
{
    private final Map<String, long[]> operations = new LinkedHashMap<String, long[]>();

    /**
     * Records one operation.
     *
     * @param description what the operation worked on (not kept)
     * @param duration milliseconds it took
     */
    public synchronized void addOperation(String opName, String description, long duration)
    {
        long[] countAndTime = operations.get(opName);
        if (countAndTime == null)
        {
            countAndTime = new long[2];
            operations.put(opName, countAndTime);
        }
        countAndTime[0]++;
        countAndTime[1] += duration;
    }

    public synchronized void clear()
    {
        operations.clear();
    }

    /**
     * @return e.g. "log: 12 in 3400 ms, info: 3 in 120 ms"
     */
    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, long[]> e : operations.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
            sb.append(e.getKey()).append(": ").append(e.getValue()[0]).append(" in ").append(e.getValue()[1]).append(" ms");
        }
        return sb.toString();
    }
}
