/*
 * Formats numeric strings for display with the es-PY locale: puntos groups whole numbers, and
 * decimal groups them and keeps up to two decimals.
 */
package py.gov.ande.droid.app.ande.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Numeros {
	public String puntos(String numeroSinPuntos){
		// Trimmed strings of three characters or fewer are returned unchanged. Longer ones must be
		// whole numbers, for example "1500000" becomes "1.500.000".
		String numeroConPuntos=numeroSinPuntos;
		int cantidad = numeroSinPuntos.trim().length();
		if(cantidad>3){
			DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("es","PY"));
			
			formatter.applyPattern("#,###,###,###");
			// Long.parseLong accepts only an optional sign and digits, so any '.' (turned into
			// ',') or space makes it throw NumberFormatException.
			String stringDouble = numeroSinPuntos.replace('.', ',');
			long d = Long.parseLong(stringDouble);
			numeroConPuntos= formatter.format( d );
		}
		return numeroConPuntos;
	}
	
	public String decimal(String numeroSinConversion){
		String numeroConConversion=numeroSinConversion;
		 
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("es","PY"));
        formatter.applyPattern("#,###.##");
        // Double.parseDouble needs a '.' decimal point. The output rounds to two places with the
        // locale's separators, so "1234.5" becomes "1.234,5".
        double d = Double.parseDouble(numeroSinConversion);
        numeroConConversion= formatter.format( d );
		
		return numeroConConversion;
	}
}
