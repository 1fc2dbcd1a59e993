package demo.automation.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Drives the window as TradeHome builds it; runs in target/, where each test writes its trade.properties.
class TradeHomeTest extends TradeHome {

	@BeforeAll
	static void startToolkit() throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		Platform.startup(() -> started.complete(null));
		started.get(30, TimeUnit.SECONDS);
	}

	@AfterEach
	void pause() throws Exception {
		onFx(() -> pauseBtn.fire());
	}

	static void openWindow(String settings) throws Exception {
		Files.writeString(Path.of("trade.properties"), settings);
		onFx(() -> new TradeHome().start(new Stage()));
	}

	interface FxAction {
		void run() throws Exception;
	}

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

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("Timed out waiting for " + what);
	}

	static boolean isNumber(String text) {
		return text != null && text.matches("-?\\d+(\\.\\d+)?");
	}

	@Test
	void mockStartShowsRandomPricesAndPauseStopsThem() throws Exception {
		openWindow("api_key=test\naccess_token=test\nmock=true\n");
		onFx(() -> startBtn.fire());
		await("mock prices", () -> isNumber(niftyTxt.getText()) && isNumber(sensexTxt.getText())
				&& isNumber(ltpTxt.getText()) && "SELL".equals(orderStatusTxt.getText()));
		String firstLtp = ltpTxt.getText();
		await("a changing price", () -> !firstLtp.equals(ltpTxt.getText()));

		onFx(() -> pauseBtn.fire());
		Thread.sleep(500);
		String pausedLtp = ltpTxt.getText();
		Thread.sleep(500);
		assertEquals(pausedLtp, ltpTxt.getText());
	}
}
