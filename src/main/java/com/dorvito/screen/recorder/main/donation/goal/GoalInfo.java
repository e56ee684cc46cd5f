/*
 * Holds one goal event parsed from a chat message: a name, an optional amount and a numeric type.
 * isValid decides whether the event is dispatched.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.text.TextUtils;

import com.dorvito.screen.recorder.utils.FormatUtils;

public class GoalInfo {
    private String name;
    /**
     * Boxed Float so an absent amount can stay null.
     */
    private Float amount;
    private int type;


    public GoalInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getAmount() {
        return amount;
    }
    /**
     * Amount formatted with 2 decimals.
     */
    public String formatAmount() {
        // Formats the amount through FormatUtils with two decimal places.
        return FormatUtils.format(getAmount(),2,"%.2f");
    }
    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only types 0, 1 and 3 are accepted, and type 0 also needs an amount. Every accepted type
     * needs a non-empty name. For example, type 2 is false, while type 1 with a null amount and
     * name "x" is true.
     */
    public boolean isValid(){
        if(type==0||type==1||type==3){
            if(type==0&&amount==null){
                return false;
            }
        }else{
            return false;
        }
        if(TextUtils.isEmpty(name)){
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        return "LiveGoalInfo{" +
                "name='" + name + '\'' +
                ", amount=" + amount +
                ", type=" + type +
                '}';
    }
}
