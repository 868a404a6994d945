// Stand-in for the maker's device tracer SDK: what a linked trace belongs to (type, id, name).
package com.aliyun.wuying.tracer;

public class LinkSymbol {
    public final int type;
    public final String id;
    public final String name;
    public final boolean isLinkTrace;

    public LinkSymbol(int type, String id, String name, boolean isLinkTrace) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.isLinkTrace = isLinkTrace;
    }

    @Override
    public String toString() {
        return "symbol{" + type + ", " + id + ", " + name + ", link=" + isLinkTrace + "}";
    }
}
