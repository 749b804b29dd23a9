/*
 * Maps a currency code to its number of minor-unit digits by searching fixed comma-separated code
 * lists for a substring.
 */
package resource;

public class CurrencyUtil {

    /**
     * Returns the number of fraction digits of a three-letter currency code, or -1 if it is not known.
     */
    public static int fractionDigits( String currency) {
        byte result;
        // Anything not exactly three characters long, including null, gets -1.
        if(currency != null && currency.length() == 3) {
            String testCurrency= currency.toUpperCase();
            // The lists are tried in the order 2, 0, 3, 1, 4 digits using the uppercased code. So
            // "usd" becomes "USD", is found in the first list and yields 2; "jpy" misses the first
            // list and yields 0 from the second; an unlisted code falls through to -1.
            int kindOfMoney = "AED,AFN,ALL,AMD,ANG,AOA,ARS,AUD,AWG,AZN,BAM,BBD,BDT,BGN,BMD,BND,BOB,BOV,BRL,BSD,BTN,BWP,BZD,CAD,CDF,CHE,CHF,CHW,CNY,COP,COU,CRC,CUC,CUP,CZK,DKK,DOP,DZD,EGP,ERN,ETB,EUR,FJD,FKP,GBP,GEL,GHS,GIP,GMD,GTQ,GYD,HKD,HNL,HRK,HTG,HUF,IDR,ILS,INR,IRR,JMD,KES,KGS,KHR,KPW,KYD,KZT,LAK,LBP,LKR,LRD,LSL,MAD,MDL,MKD,MMK,MNT,MOP,MUR,MVR,MWK,MXN,MXV,MYR,MZN,NAD,NGN,NIO,NOK,NPR,NZD,PAB,PEN,PGK,PHP,PKR,PLN,QAR,RON,RSD,RUB,SAR,SBD,SCR,SDG,SEK,SGD,SHP,SLL,SOS,SRD,SSP,STD,SYP,SZL,THB,TJS,TMT,TOP,TRY,TTD,TWD,TZS,UAH,USD,USN,USS,UYU,UZS,VEF,WST,XCD,YER,ZAR,ZMW,CNH,GGP,JEP,IMP,KID,SLS,PRB,TVD,BTC,XBT".indexOf(testCurrency) != -1?2:("BIF,BYR,CLP,CVE,DJF,GNF,ISK,JPY,KMF,KRW,PYG,RWF,UGX,UYI,VND,VUV,XAF,XOF,XPF".indexOf(testCurrency) != -1?0:("BHD,IQD,JOD,KWD,LYD,OMR,TND".indexOf(testCurrency) != -1?3:("MGA,MRO".indexOf(testCurrency) != -1?1:("CLF".indexOf(testCurrency) != -1?4:-1))));
            result = (byte)kindOfMoney;
        } else {
            result = -1;
        }

        return result;
    }
}
