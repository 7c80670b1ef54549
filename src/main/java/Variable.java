/**
 * A named script variable; opcode '7' creates it and the interpreter reads and sets it by name.
 */
public final class Variable {
    String name;
    int value;
}
