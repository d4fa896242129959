package rs.lib.p;

public final class d_2 extends g {
    public d_2(e_2 task) {
        super(task);
    }
}
