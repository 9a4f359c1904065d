/*
 * A tree node for cascading pickers: a value, a display label and child nodes of the same type,
 * with children left null unless set.
 */
package io.v.nutz.zhgh.fitnessWalk.contants;

import java.util.List;

/**
 * <p>级联选择项</p>
 */
public class Cascader {
    private String value;
    private String label;
    private List<Cascader> children;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Cascader> getChildren() {
        return children;
    }

    public void setChildren(List<Cascader> children) {
        this.children = children;
    }
}
