package demo.automation.trade.actions;

import java.util.Arrays;
import java.util.List;

public class OrderStatuses {

	// Kite statuses of an order still working at the exchange; COMPLETE, CANCELLED and REJECTED are not
	public static List<String> getOpenOrderNames() {
		return Arrays.asList("PUT ORDER REQ RECEIVED", "VALIDATION PENDING", "OPEN PENDING",
				"MODIFY VALIDATION PENDING", "MODIFY PENDING", "AMO REQ RECEIVED", "TRIGGER PENDING", "OPEN");
	}
}
