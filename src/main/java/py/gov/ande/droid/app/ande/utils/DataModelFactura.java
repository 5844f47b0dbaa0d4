/*
 * A plain holder: the constructor copies its twelve arguments, in order, into public fields of the
 * same names, with no checks, so null values stay null.
 */
package py.gov.ande.droid.app.ande.utils;

/**
 * One invoice card of FacturaRecyclerViewAdapter.
 */
public class DataModelFactura {

    public String text;
    public int drawable;
    public String color;
    public String importe;
    public String estado;
    public String fechaEmision;
    public String fechaVencimiento;
    public String bajarFactura;
    public String sec_nis;
    public String sec_rec;
    public String fechaFacturacion;
    public String clientKey;

    /**
     * Ten of the twelve parameters are String, so swapped arguments, such as the three date
     * strings, still compile; keep the call order matching this list.
     */
    public DataModelFactura(String text, int drawable, String color, String importe, String estado,
                            String fechaEmision, String fechaVencimiento, String bajarFactura,
                            String sec_nis, String sec_rec, String fechaFacturacion, String clientKey) {
        this.text = text;
        this.drawable = drawable;
        this.color = color;
        this.importe = importe;
        this.estado = estado;
        this.fechaEmision = fechaEmision;
        this.fechaVencimiento = fechaVencimiento;
        this.bajarFactura = bajarFactura;
        this.sec_nis = sec_nis;
        this.sec_rec = sec_rec;
        this.fechaFacturacion = fechaFacturacion;
        this.clientKey = clientKey;
    }
}
