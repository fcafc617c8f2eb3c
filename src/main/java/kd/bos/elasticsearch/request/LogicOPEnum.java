/*
 * Maps the operator words "and" and "or" to constants; valueOfLogicOP matches case-insensitively
 * and returns null for anything else, including null.
 */
package kd.bos.elasticsearch.request;

public enum LogicOPEnum {
	AND("and"),
	OR("or");

	private String logicOP ;

	LogicOPEnum(String logicOP) {
		this.logicOP=logicOP;
	}

	public static LogicOPEnum valueOfLogicOP(String logicOP){
		LogicOPEnum[] values = LogicOPEnum.values();
		for (LogicOPEnum logicOPEnum : values) {
			if (logicOPEnum.logicOP.equalsIgnoreCase(logicOP)){
				return logicOPEnum;
			}
		}
		return null;
	}

}
