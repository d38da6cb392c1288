/*
 * Holds one string field, a, and writes, reads and sizes it through the zztk base type. Writing
 * and sizing both skip a when it is empty, so an empty value and an absent one produce the same
 * output. a() resets the field and zzbqb, returns this for chaining, and is also what the
 * constructor runs.
 */
package com.google.a.a.a;

import com.google.android.gms.internal.zztc;
import com.google.android.gms.internal.zztd;
import com.google.android.gms.internal.zztk;
import com.google.android.gms.internal.zztn;

public final class b_2 extends zztk
{
    public String a;

    public b_2()
    {
        a();
    }

    public b_2 a()
    {
        a = "";
        zzbqb = -1;
        return this;
    }

    @Override
    public void writeTo(zztd output)
            throws zztd.zza
    {
        if (!a.equals("")) output.zzb(1, a);
        super.writeTo(output);
    }

    /**
     * Loops over tags: 0 stops, 10 reads a string into a, and any other tag goes to zztn.zzb,
     * stopping when that returns false. A repeated 10 overwrites the earlier value.
     */
    public b_2 a(zztc input)
    {
        int tag = 0;
        // Reads until the end of input or an unknown field that cannot be skipped
        loop:
        while (true)
        {
            tag = input.zzHi();
            switch (tag)
            {
                case 0:
                    break loop;
                case 10:
                    a = input.readString();
                    continue loop;
                default:
                    if (!zztn.zzb(input, tag)) break loop;
                    continue loop;
            }
        }
        return this;
    }

    @Override
    public zztk mergeFrom(zztc input)
    {
        return a(input);
    }

    @Override
    protected int zzz()
    {
        // The size adds the field only when a is non-empty, matching writeTo's condition; the two
        // checks must stay in step.
        int size = super.zzz();
        if (!a.equals("")) size += zztd.zzp(1, a);
        return size;
    }
}
