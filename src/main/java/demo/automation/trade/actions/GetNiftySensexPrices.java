/*
 * Refreshes the shared globalMarketPrices and then shows them in the price fields on the JavaFX
 * thread. In mock mode it fills all three prices with random values and sets the order status to
 * SELL. In live mode it fetches only the stock's last traded price and takes the status from the
 * stock type.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.LTPQuote;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.text.DecimalFormat;

import javafx.application.Platform;

import org.json.JSONException;

public class GetNiftySensexPrices extends TradeHome{
	
	public static void getPrices(KiteConnect connect,Double progressVal,TradeEntries tradeEntries) {
		try {
			if(isMock){
			DecimalFormat dFormat = new DecimalFormat("###.##");
			double max=10;
			double min=20;
			// With max 10 and min 20 the span is -9, so each value falls above 11 and up to 20,
			// rounded to two decimals.
			globalMarketPrices.setNiftyValue(Double.valueOf(dFormat.format(Math.random() * (max - min + 1) + min)));
			globalMarketPrices.setSensexValue(Double.valueOf(dFormat.format(Math.random() * (max - min + 1) + min)));
			globalMarketPrices.setLtpValue(Double.valueOf(dFormat.format(Math.random() * (max - min + 1) + min)));
			globalMarketPrices.setOrderStatus("SELL");
			
			}else{
				String[] markets = { tradeEntries.getStockName()};
				// The quote map is keyed by stock name; a missing key gives null, and the
				// resulting NullPointerException is not caught here.
				LTPQuote quote = connect.getLTP(markets).get(tradeEntries.getStockName());
				globalMarketPrices.setLtpValue(quote.lastPrice);				
				globalMarketPrices.setOrderStatus(tradeEntries.getStockType());
			}

		} catch (JSONException | IOException| KiteException e) {
			// on a failed fetch the previous prices stay on screen
		}
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				niftyTxt.setText(String.valueOf(globalMarketPrices.getNiftyValue()));
				sensexTxt.setText(String.valueOf(globalMarketPrices.getSensexValue()));
				ltpTxt.setText(String.valueOf(globalMarketPrices.getLtpValue()));
				orderStatusTxt.setText(globalMarketPrices.getOrderStatus());
			}
		});
	}
}
