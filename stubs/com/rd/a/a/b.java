// Stand-in for the PageIndicatorView library's value controller (com.rd.a.a.b), written for this
// project: only its update listener, which com.rd.a_2 implements.
package com.rd.a.a;

public class b {

    public interface a_2 {
        void a(com.rd.a.b.a_2 value);
    }
}
