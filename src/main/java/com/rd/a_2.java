package com.rd;

import com.rd.a.a.b;

public class a_2 implements b.a_2 {
    private com.rd.a.a_2 b;
    private com.rd.b.a_2 a;
    private a_3 c;

    a_2(a_3 listener) {
        this.c = listener;
        // This must be created first because its a() result is passed to the next constructor.
        this.a = new com.rd.b.a_2();
        this.b = new com.rd.a.a_2(a.a(), this);
    }

    public com.rd.a.a_2 a() {
        return b;
    }

    @Override
    public void a(com.rd.a.b.a_2 value) {
        a.a(value);
        // A null listener still gets the value stored.
        if (c == null) return;
        c.a();
    }

    public com.rd.b.b.a_2 b() {
        return a.a();
    }

    public com.rd.b.a_2 c() {
        return a;
    }

    interface a_3 {
        void a();
    }
}
