// Stand-in for the platform's trigger times of a referenced flow, as bits (a normal event adds none).
package kd.bos.kflow.api.enums;

public enum TriggerTime {
    NormalEvent(0), FieldChanged(1), Load(2), Create(4);

    private final int value;

    TriggerTime(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
