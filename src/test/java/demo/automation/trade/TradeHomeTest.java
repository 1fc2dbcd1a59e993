/*
 * Tests TradeHome's window by working its static controls on the JavaFX thread, after writing the
 * settings to trade.properties in the working directory. The mock test checks that numeric prices
 * appear and change, then stop after pause. Live tests start a KiteStub server process on a free
 * port and point the window's root_url at it. They then set prices, place LIMIT entries with their
 * own KiteConnect client, and poll the order book for the SL-M exit orders the window places.
 * Listeners set a static flag on any status change made off the FX thread, and the flag is checked
 * after each test.
 */
package demo.automation.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.TradeEntries;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Drives the window as TradeHome builds it; runs in target/, where each test writes its trade.properties.
// The live tests trade against the stand-in in stubs/, started on a free port.
class TradeHomeTest extends TradeHome {

	/**
	 * The KiteStub server process, started at most once per test instance and destroyed after each
	 * test.
	 */
	Process stub;
	String stubUrl;
	/**
	 * The test's own client for placing entries and reading orders, separate from the one the
	 * window uses.
	 */
	KiteConnect kite;
	// set when the status line or area is changed off the JavaFX application thread
	static volatile boolean changedOffFxThread;

	/**
	 * Platform.startup may run only once per JVM, so it is called once for the class; waiting up
	 * to 30 seconds for its runnable ensures later runLater calls have a running FX thread.
	 */
	@BeforeAll
	static void startToolkit() throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		Platform.startup(() -> started.complete(null));
		started.get(30, TimeUnit.SECONDS);
	}

	/**
	 * The loop is paused before the server process dies, so a running window doesn't keep calling
	 * a server that is gone.
	 */
	@AfterEach
	void pause() throws Throwable {
		onFx(() -> pauseBtn.fire());
		if (stub != null) {
			stub.destroy();
		}
		assertFalse(changedOffFxThread);
	}

	/**
	 * A window left by an earlier call is paused first, and the file is written before start is
	 * called.
	 */
	static void openWindow(String settings) throws Exception {
		if (pauseBtn != null) {
			onFx(() -> pauseBtn.fire());
		}
		Files.writeString(Path.of("trade.properties"), settings);
		onFx(() -> {
			new TradeHome().start(new Stage());
			// only ever sets the flag, so a change on the FX thread can't clear one made off it
			InvalidationListener offFxThread = o -> {
				if (!Platform.isFxApplicationThread()) changedOffFxThread = true;
			};
			statusTxt.textProperty().addListener(offFxThread);
			statusTextArea.textProperty().addListener(offFxThread);
		});
	}

	/**
	 * Unlike Runnable, this lets the lambdas passed to onFx throw checked exceptions.
	 */
	interface FxAction {
		void run() throws Exception;
	}

	/**
	 * Blocks the caller until the action has run on the FX thread; a thrown Exception comes back
	 * from get wrapped in an ExecutionException, and an Error leaves the future incomplete, so get
	 * times out after 30 seconds.
	 */
	static void onFx(FxAction action) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				action.run();
				done.complete(null);
			} catch (Exception e) {
				done.completeExceptionally(e);
			}
		});
		done.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 50 ms for up to 20 seconds; the sleep sits in the loop's update step, so a
	 * condition that is already true returns without any sleep.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * Accepts "-12" and "1499.0"; rejects null, "", ".5" and "1e5".
	 */
	static boolean isNumber(String text) {
		return text != null && text.matches("-?\\d+(\\.\\d+)?");
	}

	@Test
	void mockStartShowsRandomPricesAndPauseStopsThem() throws Throwable {
		openWindow("api_key=test\naccess_token=test\nmock=true\n");
		onFx(() -> startBtn.fire());
		await("mock prices", () -> isNumber(niftyTxt.getText()) && isNumber(sensexTxt.getText())
				&& isNumber(ltpTxt.getText()) && "SELL".equals(orderStatusTxt.getText()));
		String firstLtp = ltpTxt.getText();
		await("a changing price", () -> !firstLtp.equals(ltpTxt.getText()));

		onFx(() -> pauseBtn.fire());
		// The first sleep lets an update already under way land before the value is read; the
		// second shows nothing changes afterwards.
		Thread.sleep(500);
		String pausedLtp = ltpTxt.getText();
		Thread.sleep(500);
		assertEquals(pausedLtp, ltpTxt.getText());
	}

	void openLiveWindow() throws Throwable {
		if (stub == null) {
			int port;
			// Binding port 0 lets the system pick a free port, which is closed again before it is
			// passed to the server.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// The server is run from its source file with the current JVM, from ../stubs because
			// tests run in target/; its output goes to kite-stub.log.
			stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					Path.of("..", "stubs", "KiteStub.java").toString(), String.valueOf(port)).redirectErrorStream(true)
					.redirectOutput(new File("kite-stub.log")).start();
			stubUrl = "http://127.0.0.1:" + port;
			// A connection succeeds only once the server is listening.
			await("the stand-in", () -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
		}
		// A window opened later in the same test reuses the running server and its URL.
		openWindow("api_key=test\naccess_token=test\nmock=false\nroot_url=" + stubUrl + "\n");
		kite = new KiteConnect("test");
		kite.setAccessToken("test");
	}

	/**
	 * The double is concatenated as is, so setPrice("NSE:INFY", 1501) sends
	 * "i=NSE:INFY&last_price=1501.0"; the response and its status are discarded.
	 */
	void setPrice(String stock, double price) throws Throwable {
		HttpRequest request = HttpRequest.newBuilder(URI.create(stubUrl + "/ltp"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("i=" + stock + "&last_price=" + price)).build();
		HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
	}

	/**
	 * "NSE:INFY" splits into exchange NSE and symbol INFY; quantity 10, product MIS, variety
	 * regular.
	 */
	Order placeOrder(String stock, String side, String type, double price) throws Throwable {
		OrderParams params = new OrderParams();
		params.exchange = stock.split(":")[0];
		params.tradingsymbol = stock.split(":")[1];
		params.transactionType = side;
		params.orderType = type;
		params.quantity = 10;
		params.price = price;
		params.product = "MIS";
		return kite.placeOrder(params, "regular");
	}

	// the latest state of an order of that stock in the stand-in's book, once it matches
	Order awaitOrder(String stock, String what, Predicate<Order> condition) throws Throwable {
		AtomicReference<Order> found = new AtomicReference<>();
		await(what, () -> {
			try {
				// Each poll refetches the whole book; forEach keeps the last match in list order,
				// and because found is never cleared, a match stays found even if a later poll has
				// none.
				kite.getOrders().stream().filter(o -> stock.endsWith(":" + o.tradingSymbol)).filter(condition)
						.forEach(found::set);
			} catch (Throwable e) {
				fail(e);
			}
			return found.get() != null;
		});
		return found.get();
	}

	/**
	 * Matches only an SL-M order whose parsed trigger equals the given one exactly and whose
	 * quantity matches.
	 */
	Order awaitExit(String stock, String what, double trigger, int quantity) throws Throwable {
		return awaitOrder(stock, what, o -> "SL-M".equals(o.orderType) && Double.parseDouble(o.triggerPrice) == trigger
				&& Integer.parseInt(o.quantity) == quantity);
	}

	// places a LIMIT entry of 10 at 1500 from startPrice, starts the loop on the form as set, then fills the entry
	void startAndFill(String stock, String side, double startPrice, double fillPrice, FxAction form) throws Throwable {
		// A BUY limit of 1500 fills at 1499 and a SELL limit of 1500 at 1501; the form runs after
		// the defaults, so it can override them.
		setPrice(stock, startPrice);
		placeOrder(stock, side, "LIMIT", 1500);
		onFx(() -> {
			stockNameTxt.setText(stock);
			quantityTxt.setText("10");
			roundTxt.setText("5");
			execPriceTxt.setText("2");
			modifyTxtX.setText("1");
			modifyTxtY.setText("3");
			form.run();
			startBtn.fire();
		});
		// a second price shown means a whole turn of the loop has seen the entry open
		for (double price : new double[] { startPrice, (startPrice + 1500) / 2 }) {
			// For startPrice 1510 the second price is 1505.0, and the LTP text must read exactly
			// "1505.0".
			setPrice(stock, price);
			await("LTP " + price, () -> String.valueOf(price).equals(ltpTxt.getText()));
		}
		setPrice(stock, fillPrice);
	}

	@Test
	void exitStopLossTakesItsTriggerFromTheFillOrTheUserPrice() throws Throwable {
		openLiveWindow();
		// BUY filled at 1499, rounded to 5 gives 1500, less the executed offset 2
		startAndFill("NSE:INFY", "BUY", 1510, 1499, () -> {});
		Order exit = awaitOrder("NSE:INFY", "the exit order", o -> "SL-M".equals(o.orderType));
		assertEquals("SELL", exit.transactionType);
		assertEquals("TRIGGER PENDING", exit.status);
		assertEquals(1498.0, Double.parseDouble(exit.triggerPrice));
		assertEquals("10", exit.quantity);

		// A second symbol keeps the INFY orders left from the first part from matching.
		openLiveWindow();
		startAndFill("NSE:TCS", "BUY", 1510, 1499, () -> {
			userRb.setSelected(true);
			userPriceTxt.setText("1490");
		});
		exit = awaitOrder("NSE:TCS", "the exit order at the user price", o -> "SL-M".equals(o.orderType));
		assertEquals(1490.0, Double.parseDouble(exit.triggerPrice));
	}

	/**
	 * With X=1 and Y=3, a price of 1501, which is trigger 1498 plus 3, moves the trigger to 1499;
	 * a price of 1502 then moves it to 1500.
	 */
	@Test
	void trailingMovesTheTriggerByXEachTimeThePricePassesY() throws Throwable {
		openLiveWindow();
		startAndFill("NSE:INFY", "BUY", 1510, 1499, () -> {});
		awaitExit("NSE:INFY", "SELL exit at 1498", 1498, 10);
		setPrice("NSE:INFY", 1501);
		awaitExit("NSE:INFY", "SELL trigger up to 1499", 1499, 10);
		setPrice("NSE:INFY", 1502);
		awaitExit("NSE:INFY", "SELL trigger up to 1500", 1500, 10);

		openLiveWindow();
		// SELL filled at 1501, rounded to 1500, plus the executed offset 2
		startAndFill("NSE:TCS", "SELL", 1490, 1501, () -> {});
		// For the SELL entry the exit is a BUY, and 1499, which is trigger 1502 less 3, moves it
		// down to 1501.
		Order exit = awaitExit("NSE:TCS", "BUY exit at 1502", 1502, 10);
		assertEquals("BUY", exit.transactionType);
		setPrice("NSE:TCS", 1499);
		awaitExit("NSE:TCS", "BUY trigger down to 1501", 1501, 10);
	}

	/**
	 * Extended X=2 and Y=4 apply twice: 1498+4 gives a price of 1502 and a trigger of 1500, then
	 * 1504 gives 1502; after that, normal Y=3 at 1505 gives 1503 with the exit quantity of 4.
	 */
	@Test
	void extendedRulesApplyForTheirCountThenNormalRulesWithTheExitQuantity() throws Throwable {
		openLiveWindow();
		startAndFill("NSE:INFY", "BUY", 1510, 1499, () -> {
			yesRb.setSelected(true);
			extendedTimesTxt.setText("2");
			extendedModifyTxtX.setText("2");
			extendedModifyTxtY.setText("4");
			exitYesRb.setSelected(true);
			exitQtyTxt.setText("4");
		});
		awaitExit("NSE:INFY", "SELL exit at 1498", 1498, 10);
		setPrice("NSE:INFY", 1502);
		awaitExit("NSE:INFY", "first extended move", 1500, 10);
		setPrice("NSE:INFY", 1504);
		awaitExit("NSE:INFY", "second extended move", 1502, 10);
		setPrice("NSE:INFY", 1505);
		awaitExit("NSE:INFY", "normal move with the exit quantity", 1503, 4);
	}

	@Test
	void rejectedExitOrderStopsTheLoop() throws Throwable {
		openLiveWindow();
		TriggerOrder triggerOrder = new TriggerOrder();
		TradeEntries entries = new TradeEntries("NSE:INFY", "MIS", 10, false, 0d, 2d, 5, 1d, 3d, 1d, 2d, 0, null, false,
				false, null);
		// no order yet in the day
		assertFalse(triggerOrder.isOrderByNameRejected(kite, entries));
		// a SELL stop-loss above the last price is rejected
		startAndFill("NSE:INFY", "BUY", 1510, 1499, () -> {
			userRb.setSelected(true);
			userPriceTxt.setText("1600");
		});
		awaitOrder("NSE:INFY", "the rejected exit", o -> "REJECTED".equals(o.status));
		await("the rejection shown", () -> "Order rejected! Please pause and update values".equals(statusTxt.getText()));
		// The LTP not showing 1495.0 after half a second shows the loop no longer updates prices.
		setPrice("NSE:INFY", 1495);
		Thread.sleep(500);
		assertNotEquals("1495.0", ltpTxt.getText());

		// An open LIMIT order for TCS gives a second stock with orders but no rejection.
		setPrice("NSE:TCS", 1010);
		placeOrder("NSE:TCS", "BUY", "LIMIT", 1000);
		assertTrue(TriggerOrder.isOrderRejected(kite, "NSE:INFY"));
		assertFalse(TriggerOrder.isOrderRejected(kite, "NSE:TCS"));
		// the open order found for one stock is not handed back for another that has none
		assertEquals("TCS", triggerOrder.getOpenOrderDetail(kite, "NSE:TCS").getStockName());
		// WIPRO has no order, so null is expected.
		assertNull(triggerOrder.getOpenOrderDetail(kite, "NSE:WIPRO"));

		// orders that can't be fetched are not taken as none open or rejected
		stub.destroy();
		// Waiting for the process to exit makes sure the following calls find nothing listening.
		stub.waitFor();
		assertThrows(RuntimeException.class, () -> triggerOrder.isOrderByNameOpen(kite, entries));
		assertThrows(RuntimeException.class, () -> triggerOrder.getOpenOrderDetail(kite, "NSE:INFY"));
		assertThrows(RuntimeException.class, () -> TriggerOrder.isOrderRejected(kite, "NSE:INFY"));
	}
}
