package com.eg.ftbl.common.log;

/**
 * 定义传播类型
 */
public enum LogPropagation {

    THREADLOAD(0),
    PARAMS(1);

    private final int value;

    LogPropagation(int value) {
        this.value = value;
    }

    /**
     * Return the integer value of this propagation type.
     * @return
     */
    public int value(){
        return this.value;
    }

}
