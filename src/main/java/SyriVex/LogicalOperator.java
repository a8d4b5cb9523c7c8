package SyriVex;

public enum LogicalOperator {
    And, Or
}
