/*
 * Renders sales and attendance charts for one company's turno as bitmap images with XChart, plus a
 * semicolon-separated attendance listing. Each HTTP action follows the same path: it may first
 * refuse under database load, then calls a static builder that queries the database, buckets the
 * rows into per-series lists, styles a chart and encodes it, and finally writes the bytes as PNG
 * to the inherited response. The static builders take the image format as an argument, so they can
 * also be called directly for other formats. A null byte array means there was nothing to chart.
 * Some actions answer null with an empty response and others with "Sem dados". Builders that
 * accept trn 0 replace it with the company's highest-numbered Turno.
 */
package renrenix.cmds;

import static telnovo.util.Datetime.dateDiffInDays;
import static telnovo.util.Datetime.dateDiffInHours;
import static telnovo.util.Datetime.dayOfWeek;
import static telnovo.util.Datetime.dayOfWeekS;
import static telnovo.util.Datetime.sumDays;
import static telnovo.util.Datetime.sumHours;
import static telnovo.util.Datetime.sumMinutes;
import static telnovo.util.Datetime.sumSeconds;
import static telnovo.util.Str.doubleNoDecimalsIf0;
import static telnovo.util.Str.moneyEconomize;
import static telnovo.util.Str.moneyInt;
import static telnovo.util.Str.moneySem00;

import renrenix.entities.Empresa;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.BitmapEncoder.BitmapFormat;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.PieSeries;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.XYSeries.XYSeriesRenderStyle;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.Styler.LegendPosition;
import org.knowm.xchart.style.Styler.TextAlignment;
import org.knowm.xchart.style.markers.SeriesMarkers;

import telnovo.db2.RecordList;
import telnovo.db2.SqlDB;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

/**
 * The response field and the _getTurnoExistente and _getEmpresaDoDB helpers are not declared or
 * statically imported here, so they come from RenreNixCmd or its ancestors.
 */
public class ChartCmd extends RenreNixCmd {
	
	/**
	 * Serves the hourly sales comparison as a PNG, 800x600 by default. The size comes from the
	 * request parameters named in P.
	 */
	@Cmd.Action(abortIfOverloaded=true)
    @Cmd.Cors
    @Cmd.Security(roles={"gerencia.turno","vendas.graficos"})
    public HttpServletResponse getGraficoVendasHoras (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn", defaultValue="")        int trn,
            @Cmd.Param(name="grp", defaultValue="")        int grp,
            @Cmd.Param(name="prd", defaultValue="")        int prd,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")     int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        // Building and writing share one try, so any failure in the query, the rendering or the
        // output stream ends in the same catch.
        try {
            byte[] bytes = getImgGraficoVendasHoras (emp, trn, grp, prd, usr, w, h, BitmapFormat.PNG);
            // A null image leaves the response without a content type or body.
            if (bytes == null) return response;
            
            response.setContentType("image/png");
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            // Concatenating with "" turns a null message into the text "null", so contains cannot
            // throw. A "Broken pipe" message comes from the client closing the connection
            // mid-write, and the response is returned quietly.
            if ((""+e.getMessage()).contains("Broken pipe")) return response;
            // ToInterfaceException is thrown by builders that declare only checked SQLException
            // and IOException, so it is unchecked and is caught here too. A "Turno fechado" raised
            // inside the builder therefore reaches the caller as "Sem dados", with the original
            // kept as the cause.
            throw new ToInterfaceException ("Sem dados", e);
        }
        return response;
    }
    
    /**
     * Serves the attendance chart for the turno as a PNG, using the same try/catch handling as the
     * hourly action.
     */
    @Cmd.Action(abortIfOverloaded=true)
    @Cmd.Security(roles={"gerencia.turno","vendas.graficos"})
    public HttpServletResponse getGraficoPresenca (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn", defaultValue="")        int trn,
            @Cmd.Param(name="grp", defaultValue="")        int grp,
            @Cmd.Param(name="prd", defaultValue="")        int prd,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")     int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        try {
            byte[] bytes = getImgGraficoPresenca (emp, trn, grp, prd, w, h, BitmapFormat.PNG);
            if (bytes == null) return response;
            
            response.setContentType("image/png");
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            if ((""+e.getMessage()).contains("Broken pipe")) return response;
            throw new ToInterfaceException ("Sem dados", e);
        }
        return response;
    }
    
    /**
     * Serves the current-month versus previous-month daily sales chart, 1000x800 by default.
     */
    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno","financeiro"})
    public HttpServletResponse getGraficoVendasDia (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn", defaultValue="")        int trn,
            @Cmd.Param(name="grp", defaultValue="")        int grp,
            @Cmd.Param(name="prd", defaultValue="")        int prd,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="800")    int h,
            @Cmd.Param(name=P.W,   defaultValue="1000")     int w)
            throws SQLException, IOException {

    	// Checked before any chart query runs. When SqlDB.slowQuery10sBefore(120) reports true,
    	// the caller gets a retry message instead of a chart.
    	if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        try {
            byte[] bytes = getImgGraficoVendasDia (emp, trn, grp, prd, usr, w, h, BitmapFormat.PNG);
            if (bytes == null) return response;
            
            response.setContentType("image/png");
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            if ((""+e.getMessage()).contains("Broken pipe")) return response;
            throw new ToInterfaceException ("Sem dados", e);
        }
        return response;
    }
    
    /**
     * Serves the yearly month-by-month chart. This action has no try/catch, so exceptions from the
     * builder propagate as they are.
     */
    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno","financeiro"})
    public HttpServletResponse getGraficoVendasMes (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn", defaultValue="")        int trn,
            @Cmd.Param(name="grp", defaultValue="")        int grp,
            @Cmd.Param(name="prd", defaultValue="")        int prd,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")    int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        byte[] bytes = getImgGraficoVendasMes (emp, trn, grp, prd, usr, w, h, BitmapFormat.PNG);
        // Here a null image is reported as an error, unlike the hourly, attendance and daily
        // actions, which return the bare response.
        if (bytes == null)
            throw new ToInterfaceException ("Sem dados");

        response.setContentType("image/png");
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
        return response;
    }

    /**
     * Compares sales per hour on the turno's management date d with two averages: the same weekday
     * over the four previous weeks, and the seven days before d. Hours are measured from d, so a
     * turno that runs past midnight gets hours above 23. The x axis carries a zero point before
     * the first hour and after the last one, so the filled areas start and end on the baseline.
     */
    public static byte[] getImgGraficoVendasHoras (int emp, int trn, int grp, int prd, int usr, int width, int height, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t;
        if (trn == 0) {
        	// With trn 0, the query takes the company's highest trn without looking at its state.
        	// That turno's number then replaces trn, and the exception is raised only when the
        	// company has no turno at all.
        	t = new Turno().setLogSQL(false)
        		.retrieveOne("select * from Turno where emp=? order by trn desc limit 1", emp);
        	if (t == null) throw new ToInterfaceException ("Turno fechado");
            trn = t.getTrn();
        } else
            t = _getTurnoExistente (emp, trn);
        
        // Every other date in this method is derived from d, so d fixes which day the chart shows.
        Date d  = t.getDtGerencial();
        
        // encontra quatro dias/datas equivalentes (semana anterior, etc)
        Date d1 = sumDays (d,  -7); // um dia/dia da semana atras
        // d1 to d4 step back 7, 14, 21 and 28 days from d, so all four fall on the same weekday as
        // d.
        Date d2 = sumDays (d1, -7); // dois dias/dia-da-semana atras
        Date d3 = sumDays (d2, -7); // tres atras
        Date d4 = sumDays (d3, -7); // quatro
        
        // Each result row is one hour bucket of one turno date. The first 13 characters of a
        // 'YYYY-MM-DD HH:MM:SS' launch time keep everything up to the hour, and ':00:00' completes
        // it. The value is gross minus discounts, and items whose rounded gross minus discount is
        // not positive are dropped. A turno qualifies if its date is one of the five listed dates
        // or lies between d1 and d.
        String sql = 
                "select concat(left(vi.itm_hrlancamento,13),':00:00') as itm_hrlancamento"+
                "      ,t.trn_dtgerencial"+
                "      ,sum(vi.Itm_Qtd) as Itm_Qtd,sum(vi.Itm_VrUnitario*Itm_Qtd) - sum(ifnull(vi.Itm_VrDesconto,0)) as _vr"+
                " from Turno t"+
                "    join Venda v on v.emp=t.emp and v.trn=t.trn"+
                "    join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd"+
                "    left join Produto p on vi.emp=p.emp and vi.prd=p.prd"+
                "    left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"+
                "    left join Usuario u on u.usr=vi.usr_lancou"+
                " where t.emp=?"+
                "    and (   (t.trn_dtgerencial in (?,?,?,?,?) )"+
                "        or (t.trn_dtgerencial between ? and ?)"+
                "       )"+
                "   and vi.itm_status in "+VendaItem.STATUS.SQL.IN_QUE_PODE_SER_COBRADO+
                "   and round(ifnull(vi.Itm_VrUnitario,0)*ifnull(Itm_Qtd,0),2) - ifnull(vi.Itm_VrDesconto,0)>0";
        // Filters are appended as integer literals only when positive, so 0 means no filter on
        // product, group or launching user.
        if (prd > 0) sql += " and vi.prd="+prd;
        if (grp > 0) sql += " and p.grp="+grp;
        if (usr > 0) sql += " and vi.usr_lancou="+usr;
        // Grouping by hour and turno date gives at most one row per date per hour. The parameters
        // that follow must match the placeholders in order: emp, the five listed dates d to d4,
        // then the between bounds d1 and d.
        sql += " group by concat(left(vi.itm_hrlancamento,13),':00:00'),t.trn_dtgerencial";
        
        // retrieve valores por hora
        RecordList<VendaItem> list = ((VendaItem) new VendaItem().setLogSQL(false)).retrieveListParameters
            (sql, emp, d, d1, d2, d3, d4, d1, d);
        int nRec = list.size();
        
        // encontra a hora minima e maxima de lancamento, em horas a partir da data gerencial
        int h0=24, h1=0;
        // h0 starts at 24 and can only go down, while h1 starts at 0 and can only go up, so any
        // row narrows the initial empty range. For example, sales from 18h to 1h after midnight
        // give offsets 18 to 25.
        for (VendaItem vi: list) {
            Date h = vi.getHrLancamento ();
            Date dT = vi.getDate("trn_dtgerencial");
            int i;
            // The offset counts hours from the turno date to the launch hour, and every later slot
            // index derives from it.
            i = (int) dateDiffInHours (dT, h);
            if ((i < h0))
                h0 = i;
            // Only an offset below 30, or any offset on d itself, can extend the right end. Late
            // hours on the comparison dates therefore do not stretch the axis.
            if ((i > h1) && ((i < 30) || (dT.equals(d))))
                h1 = i;
        }

        // elimina espacos vazios inicial
        Date ht0 = sumHours (d, h0); // hora minima do dia (18h, por exemplo)
        // ht0 and ht1 turn the hour offsets back into instants relative to d, and these instants
        // become the axis range.
        Date ht1 = sumHours (d, h1); // hora max do dia (1h, por exemplo)
        // With no rows, h0 stays 24 and h1 stays 0, so ht1 falls before ht0. The axis is then
        // forced to span from ht0 to one hour later.
        if (ht1.before(ht0))
            ht1 = sumHours (ht0, 1);
        
        // monta eixo x (hora)
        int nH = (int) dateDiffInHours (ht1, ht0)+1; // qtd de horas
        // horasX receives nH plus two points. Index 0 is ht0 itself, index i from 1 to nH is the
        // middle of hour i-1 (ht0 + (i-1)h + 30min), and the last point is one hour past ht1.
        // These indexes line up with the y lists below.
        List<Date> horasX = new ArrayList(nH);
        horasX.add(ht0);
        for (int i=0; i<nH; i++) {
            Date h = sumHours (ht0, i);
            h = sumMinutes (h, 30); // ponto meio da barra
            horasX.add(h);
        }
        Date h = sumHours (ht1, 1); // ultima hora, para "fechar escala X"
        horasX.add(h);
        
        // monta eixo y1 (valor), uma coluna para cada hora
        List<Double> valorY  = new ArrayList(nH); // data atual
        // All y lists and counters are filled with nH plus two zeros, the same length as horasX.
        // The slots at both ends never receive sales, because h0 is the minimum offset and slot
        // indexes therefore start at 1.
        List<Double> valorY2 = new ArrayList(nH); // media ultimas 4 datas equivalentes (ex: 4 finais de semana)
        List<Double> valorY3 = new ArrayList(nH); // media ultimos 7 dias
        List<Double> qY2  = new ArrayList(nH); // qtd de lancamentos por hora para a media y2
        List<Double> qY3  = new ArrayList(nH); // qtd de lancamentos por hora para a media y3

        // zera y's
        valorY.add(0D);
        valorY2.add(0D);
        valorY3.add(0D);
        qY2.add(0D);
        qY3.add(0D);
        for (int i=0; i<nH; i++) {
            valorY.add(0D);
            valorY2.add(0D);
            valorY3.add(0D);
            qY2.add(0D);
            qY3.add(0D);
        }
        valorY.add(0D);
        valorY2.add(0D);
        valorY3.add(0D);
        qY2.add(0D);
        qY3.add(0D);
        
        // popula valores y
        for (VendaItem vi: list) {
            // Rows beyond h1 are skipped, since their hours were kept off the axis.
            Date hr = vi.getHrLancamento();
            Date dT = vi.getDate("trn_dtgerencial");
            int idx = (int) dateDiffInHours (dT, hr);
            if (idx > h1) continue;
            // Subtracting h0 and adding 1 maps an hour offset to its mid-hour point. For example,
            // with h0 = 18, a sale at 20h gets index 3, and horasX[3] is ht0 + 2h30, which is
            // 20:30.
            idx -= h0;
            idx += 1; // idx[0] eh a hora inicial;
            // Dates are compared with equals, so a row counts for d only when its turno date
            // matches d exactly.
            if (dT.equals(d)) {
                valorY.set(idx,  valorY.get(idx)+vi.getValor());
            } else if (dT.equals(d1) || dT.equals(d2) || dT.equals(d3) || dT.equals(d4)) {
                valorY2.set(idx, valorY2.get(idx)+vi.getValor());
                // qY2 counts dates, not items, because each row already sums one date's hour. The
                // average computed below therefore divides by the number of weeks that had sales
                // in that hour. For example, 300, 600 and 900 in three of the four weeks average
                // to 600, not 450.
                qY2.set (idx,    qY2 .get(idx)+1);
            }
            // Starting one second before d1 makes d1 itself qualify, and before(d) leaves d out.
            // This covers the seven days from d-7 to d-1, so d1 also feeds the weekday average.
            // Slots without rows keep 0 after both averaging loops.
            if (dT.after(sumSeconds(d1,-1)) && dT.before(d)) {
                valorY3.set(idx, valorY3.get(idx)+vi.getValor());
                qY3.set (idx,    qY3 .get(idx)+1);
            }
        }
        
        // calcula media das 4 datas
        for (int i=0; i<qY2.size(); i++)
            if (qY2.get(i)>0)
                valorY2.set(i, valorY2.get(i) / qY2.get(i));
        // calcula media dos ultimas 7 dias
        for (int i=0; i<qY3.size(); i++)
            if (qY3.get(i)>0)
                valorY3.set(i, valorY3.get(i) / qY3.get(i));
        
        // Create Chart
        XYChart chart = new XYChartBuilder().width(width).height(height).title("Vendas por Hora: "+Datetime.toStr_DD_MMM(d)+" ("+Datetime.dayOfWeekS(d)+")").yAxisTitle("R$").build();
        // The title shows d's day, month and weekday, and the date pattern "HH:mm" labels the
        // mid-hour points.
        chart.getStyler().setLegendPosition(LegendPosition.InsideNE);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setDefaultSeriesRenderStyle(XYSeriesRenderStyle.Line);
        chart.getStyler().setYAxisLabelAlignment(TextAlignment.Right);
        chart.getStyler().setYAxisDecimalPattern("$ ##,###");
        chart.getStyler().setYAxisMin(0D);
        chart.getStyler().setPlotMargin(0);
        chart.getStyler().setPlotContentSize(.95);
        chart.getStyler().setDatePattern("HH:mm");
        chart.getStyler().setTimezone(Datetime.getThreadTimezoneOrDefault());
        
        // "media x dia" da semana
        XYSeries series = chart.addSeries ("Média (4x"+Datetime.dayOfWeekS(d)+")", horasX, valorY2);
        // The series are added with the two averages first and the day's own sales last, so the
        // day's area is painted over the averages.
        series.setXYSeriesRenderStyle (XYSeries.XYSeriesRenderStyle.Area);
        series.setMarker (SeriesMarkers.NONE);
        Color cAux = Color.GRAY;
        // An alpha of 100 out of 255 keeps the grey fill translucent, so the orange and blue areas
        // remain visible through it.
        series.setFillColor (new Color (cAux.getRed(), cAux.getGreen(), cAux.getBlue(), 100 ));
        series.setLineColor (Color.BLACK);
        series.setMarker (SeriesMarkers.CROSS);
        series.setMarkerColor (Color.BLACK);
        
        // "media 7 dias"
        XYSeries seriesMedia7d = chart.addSeries ("Média (7d)", horasX, valorY3);
        seriesMedia7d.setXYSeriesRenderStyle (XYSeries.XYSeriesRenderStyle.Area);
        seriesMedia7d.setMarker (SeriesMarkers.NONE);
        cAux = Color.ORANGE;
        seriesMedia7d.setFillColor (new Color (cAux.getRed(), cAux.getGreen(), cAux.getBlue(), 80));
        seriesMedia7d.setLineColor (Color.ORANGE);
        seriesMedia7d.setMarker (SeriesMarkers.SQUARE);
        seriesMedia7d.setMarkerColor (Color.ORANGE);
        
        // vendas do dia
        XYSeries seriesVendaDia = chart.addSeries ("Venda do Dia", horasX, valorY);
        seriesVendaDia.setXYSeriesRenderStyle (XYSeries.XYSeriesRenderStyle.Area);
        seriesVendaDia.setFillColor (new Color (Color.BLUE.getRed(), Color.BLUE.getGreen(), Color.BLUE.getBlue(), 80 ));
        seriesVendaDia.setLineColor (Color.BLUE);
        seriesVendaDia.setMarker (SeriesMarkers.CIRCLE);
        seriesVendaDia.setMarkerColor (Color.BLACK);
    
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        // The encoder returns the whole image as one array in the requested format, and the action
        // writes that array as-is.
        return bytes;
    }
    
    /**
     * Counts people for one turno in labelled categories, excluding internal sales. The categories
     * are Total, inside versus left by whether vd_hrsaida is set, Saindo for open sales with
     * nothing left to pay and some payment made, and Mesa, Balcão or Individual. When the turno's
     * couvert has perfis, per-perfil counts and paying and non-paying totals are appended. Each
     * category becomes its own bar.
     */
    public static byte[] getImgGraficoPresenca (int emp, int trn, int grp, int prd, int w, int h,BitmapFormat formato)
            throws SQLException, IOException {
        Turno t;
        if (trn == 0) {
        	t = new Turno().setLogSQL(false)
            		.retrieveOne("select * from Turno where emp=? order by trn desc limit 1", emp);
            	if (t == null) throw new ToInterfaceException ("Turno fechado");
            trn = t.getTrn();
        } else
            t = _getTurnoExistente (emp, trn);
        // The Couvert entries taken from t are also the objects whose qtd is accumulated further
        // down.
        Turno.Couvert c = t.getCouverts();
        List<String> perfis = c.getPerfisComLetra();
        // When perfis exist, the inside, left and Saindo categories count only sales that carry a
        // perfil.
        boolean temPerfil = perfis.isEmpty() ? false : true;
        // emp and trn are concatenated as integers, so the query runs with no bound parameters.
        // Each union branch yields label, the number of sales q and the people sum vd_pessoas.
        // People rather than sales are what the chart shows.
        String sql = "select 'Total' as label"+
                "     ,count(*) as q, sum(vd_pessoas) as vd_pessoas"+
                " from Venda  v"+
                " where v.emp="+emp+" and v.trn="+trn+" and ifnull(vd_interna,'N')<>'S'"+
                "\n union \n"+
                " select if(v.vd_hrsaida is null, 'Dentro', 'Saiu') as label"+
                "     ,count(*) as q, sum(vd_pessoas) as vd_pessoas"+
                " from Venda  v"+
                " where v.emp="+emp+" and v.trn="+trn+" and ifnull(vd_interna,'N')<>'S' and vd_mesadesc not like 'Bc%' and ifnull(vd_delivery,'N')<>'S'"+(temPerfil?" and vd_perfil is not null":"")+
                " group by if(v.vd_hrsaida is null, 'dentro', 'saiu')"+
                "\n union \n"+
                " select 'Saindo' as label"+
                "     ,count(*) as q, sum(vd_pessoas) as vd_pessoas"+
                " from Venda  v"+
                " where v.emp="+emp+" and v.trn="+trn+" and ifnull(vd_interna,'N')<>'S' and vd_hrsaida is null and ifnull(v.vd_vrfalta,0)=0 and ifnull(v.vd_vrpagamentos,0)<>0 and vd_mesadesc not like 'Bc%' and ifnull(vd_delivery,'N')<>'S'"+(temPerfil?" and vd_perfil is not null":"")+
                "\n union \n"+
                " select * from ("+ // para funcionar o order by label desc...
                " select if(v.mes is null, if(vd_mesadesc like 'Bc%', 'Balcão', 'Individual'), 'Mesa') as label"+
                "     ,count(*) as q, sum(vd_pessoas) as vd_pessoas"+
                " from Venda  v"+
                " where v.emp="+emp+" and v.trn="+trn+" and ifnull(vd_interna,'N')<>'S' "+
                " and ifnull(v.vd_delivery,'N')='N'"+
                " and ( (v.mes is not null) or (vd_mesadesc like 'Bc%') )"+
                " group by if(v.mes is null, if(vd_mesadesc like 'Bc%', 'balcão', 'individual'), 'mesa')"+
                " order by label desc"+
                ") x ";
        RecordList<Venda> list = ((Venda) new Venda().setLogSQL(false)).retrieveListParameters(sql);
        
        int nRec = list.size();
        
        // Cria categorias do grafico (chart categories)
        CategoryChart chart = new CategoryChartBuilder().width(w).height(h).title("Presença: #"+trn+" "+Datetime.toStr_DD_MMM(t.getDtGerencial())+" ("+Datetime.dayOfWeekS(t.getDtGerencial())+") "+Datetime.toStr_HH_MM(new Date())).build();
        // labels keeps the display order, and hashP maps each label to its people count.
        Hashtable<String,Integer> hashP = new Hashtable(); // hash pessoas do categoria
        ArrayList<String> labels = new ArrayList();
        for (Venda v: list) {
            String label = v.getString("label");
            int p = v.getPessoas();
            // A category whose people value reads as 0 gets no bar.
            if (p == 0) continue;
            labels.add(label);
            hashP.put(label, p);
        }
        
        // Com perfil?
        if (!perfis.isEmpty()) {
            // quantidades por perfil
            String sql1 = " select vd_perfil, vd_qtdcouvert, vd_pessoas"+
                    "     ,count(*) as q"+
                    " from Venda  v"+
                    " where v.emp="+emp+" and v.trn="+trn+" and ifnull(vd_interna,'N')<>'S'"+
                    " and (vd_qtdcouvert is null or vd_qtdcouvert<>0)"+
                    " and vd_mesadesc not like 'Bc%'"+
                    " and ifnull(v.vd_delivery,'N')='N'"+
                    " and v.mes is null"+
                    " group by vd_perfil, vd_qtdcouvert, vd_pessoas";
            // cpVazio gathers counts of sales without a perfil, and its qtd is shown later as Sem
            // Perfil. This second query covers only individual sales, excluding tables, counter
            // sales, delivery and sales whose couvert quantity is 0.
            Turno.CouvertPerfil cpVazio = new Turno.CouvertPerfil(" ",null,null,0,0);
            RecordList<Venda> listP = new Venda().retrieveListParameters(sql1);
            for (Venda v: listP) {
                // A null perfil adds the group's sale count q to cpVazio, then moves to the next
                // row.
                if (v.isNull("vd_perfil")) {
                    cpVazio.qtd += v.getInt("q");
                    continue;                    
                }
                // vd_qtdcouvert overrides vd_pessoas when present. The resulting count and the
                // sale's perfil select the CouvertPerfil entries from t, and each entry returned
                // adds q to the same-named entry in c.
                int pessoas = v.getPessoas();
                if (!v.isNull("vd_qtdcouvert"))
                    pessoas = v.getQtdCouvert();
                List<Turno.CouvertPerfil> couverts = t.getCouvertPerfis (v.getPerfil(), pessoas);
                if (couverts == null) continue;
                for (Turno.CouvertPerfil perfil: couverts) {
                    Turno.CouvertPerfil cp = c.get(perfil.perfil);
                    cp.qtd += v.getInt("q");
                }
            }
            // Perfis with a positive price count as paying and the rest as non-paying. Perfis with
            // qtd 0 get no bar. Each label combines the perfil, its unit price and price times
            // quantity, so 3 entries at 20 show a total of 60.
            int pagante = 0;
            int naoPagante = 0;
            for (String p: perfis) {
                Turno.CouvertPerfil cp = c.get(p);
                if (cp.qtd == 0) continue; // rejeita.
                String label = cp.perfil+moneyEconomize(" x R$", cp.valor)+moneySem00(" = R$", cp.valor*cp.qtd);
                labels.add(label);
                hashP.put(label, cp.qtd);
                if (cp.valor > 0) pagante += cp.qtd;
                else naoPagante += cp.qtd;
            }
            // The summary bars follow the perfil bars in a fixed order: Sem Perfil, Pagantes, Não
            // Pagantes, then Total com Perfil. Each one appears only when its count is nonzero.
            if (cpVazio.qtd != 0) {
                String label = "Sem Perfil";
                labels.add(label);
                hashP.put(label, cpVazio.qtd);
            }
            if (pagante != 0) {
                String label = "Pagantes";
                labels.add(label);
                hashP.put(label, pagante);
            }
            if (naoPagante != 0) {
                String label = "Não Pagantes";
                labels.add(label);
                hashP.put(label, naoPagante);
            }
            // This bar depends on naoPagante alone. With only paying entries, no combined total is
            // drawn, and the total would then equal Pagantes anyway.
            if (naoPagante != 0) {
                String label = "Total com Perfil";
                labels.add(label);
                hashP.put(label, pagante+naoPagante);
            }
        }
        List<Number> ps = new ArrayList(labels.size());
        for (String label: labels) {
            ps.add(hashP.get(label));
            // Every label is a separate series over the single category "pessoas". Each one
            // therefore gets its own coloured bar and legend entry, and the annotations print each
            // count on its bar.
            chart.addSeries (label, Arrays.asList(new String[] {"pessoas"}), Arrays.asList(new Number[] { hashP.get(label) }));
        }
        chart.getStyler().setHasAnnotations(true);
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }
    
    /**
     * Plots daily sales of the turno's month against the previous month as overlapping bars. The
     * current month is shifted along the x axis so that equal weekdays share a column. Day labels
     * come from the current month where it occupies a column, and from the previous month
     * elsewhere.
     */
    public static byte[] getImgGraficoVendasDia (int emp, int trn, int grp, int prd, int usr, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t;
        if (trn == 0) {
            t = new Turno().setLogSQL(false).retrieveOne("select * from Turno where emp=? order by trn desc limit 1", emp);
            if (t == null) throw new ToInterfaceException ("Turno fechado");
            trn = t.getTrn();
        } else
            t = _getTurnoExistente (emp, trn);
        
        // encontra dia 1 do mes da data do turno
        Date d0 = Datetime.getFirstDayOfMonth(t.getDtGerencial());
        // d1 is the month's last day and d2 the day after it, which serves as the exclusive end of
        // the label loop. The previous month runs from d0mesAnterior to d1mesAnterior.
        Date d1 = Datetime.getLastDayOfMonth(d0);
        Date d2 = Datetime.sumDays(d1, 1);
        Date d1mesAnterior = Datetime.sumDays(d0,-1);
        Date d0mesAnterior = Datetime.getFirstDayOfMonth(d1mesAnterior);
        
        // With any filter, each day totals the items' rounded gross minus discount from chargeable
        // statuses, which needs the item and product joins. Without filters it sums the sale-level
        // Vd_VrProdutos.
        boolean filtro = prd>0 || grp>0 || usr>0;
        String sql =  "select t.trn_dtgerencial"
 + (filtro ? "      ,sum(round(ifnull(vi.Itm_VrUnitario,0)*ifnull(vi.Itm_Qtd,0),2) - ifnull(vi.Itm_VrDesconto,0)) as Vd_VrProdutos"
           : "      ,sum(v.Vd_VrProdutos) as Vd_VrProdutos")
 + " from Turno t"
 + "    join Venda v on v.emp=t.emp and v.trn=t.trn"
 + (filtro ? "    join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd left join Produto p on vi.emp=p.emp and vi.prd=p.prd" : "")
 + " where t.emp=?"
 + "    and (   (t.trn_dtgerencial between ? and ?)"
 + "        or (t.trn_dtgerencial between ? and ?)"
 + "       )"+(filtro ? " and vi.itm_status in "+VendaItem.STATUS.SQL.IN_QUE_PODE_SER_COBRADO : "")
 + (prd>0?" and vi.prd="+prd:"")+(grp>0?" and p.grp="+grp:"")+(usr>0?" and vi.usr_lancou="+usr:"");
        sql += " group by t.trn_dtgerencial";
        
        // retrieve valores por dia
        RecordList<Venda> list = ((Venda) new Venda().setLogSQL(false)).retrieveListParameters(sql, emp, d0, d1, d0mesAnterior, d1mesAnterior);
        // Zero or one day with sales yields null. The daily action then returns the response
        // without an image.
        if (list.size() <= 1) return null;
        
        // The previous month always starts at column 0, since offSetA stays 0. offSet0 shifts the
        // current month by the weekday gap between the two first days.
        int
            x,
            doW0 = dayOfWeek(d0),
            doW0mesAnterior = dayOfWeek(d0mesAnterior),
            
            // dia-da-semana inicial - origem (eixo) x (d inicial - deixa encaixado na semana)
            //0 DOM, 1 SEG, ...2 TER, 3 QUA, ..4 QUI
            min = Math.min(doW0,doW0mesAnterior),
            offSetA = 0,
            offSet0 = 0,
            
            // qtd dias
            nDias;
        // The gap is always between 1 and 7. If the previous month starts on weekday 3 and the
        // current one on 6, offSet0 is 3. From 5 to 1 it is 7-5+1 = 3. When both months start on
        // the same weekday, the else branch gives 7, a full week.
        if (doW0 > doW0mesAnterior)
            offSet0 = doW0 - doW0mesAnterior;
        else offSet0 = 7-doW0mesAnterior + doW0; // dow+7 = dia semana encontrado
        
        // nDias covers whichever month reaches further right. For example, a 31-day previous month
        // spans columns 0 to 30, while a 30-day current month with offSet0 3 spans 3 to 32, so
        // nDias is 33.
        nDias = (int) Math.max(offSet0+dateDiffInDays(d1,d0), offSetA+dateDiffInDays(d1mesAnterior,d0mesAnterior))+1;
        
        // monta eixo x (dia)
        List<String> diasX = new ArrayList(nDias);
        // The label list and both value lists share column indexes, and every column starts at 0
        // or "" so that any column may be written later.
        List<Number> valorY  = new ArrayList(nDias); // data atual
        List<Number> valorY2 = new ArrayList(nDias); // data anterior
        
        // zera y's
        for (int i=0; i<nDias; i++) {
            valorY.add(0D);
            valorY2.add(0D);
            diasX.add("");
        }
        
        // monta dias do mes atual, marcando dia inicial e final (para a escala da linha X)
        for (Date d=d0; d.before(d2); d = sumDays(d,1)) {
            // The first and last days get arrow-marked dates and the turno's own date gets a plain
            // date. Every other day is labelled with its weekday.
            x = (int) (dateDiffInDays(d,d0)+offSet0);
            String s = dayOfWeekS(d);
            if (d.equals(d0)) {
                s = "↓  "+Datetime.toStr_DD_MMM(d).toLowerCase();
            } else if (d.equals(d1)) {
                s = "↑ "+Datetime.toStr_DD_MMM(d).toLowerCase();
            } else if (d.equals(t.getDtGerencial())) {
                s = Datetime.toStr_DD_MMM(d).toLowerCase();
            }
            diasX.set (x, s);
        }
        
        // monta dias do mes anterior
        for (Date d=d0mesAnterior; d.before(d0); d = sumDays(d,1)) {
            // Previous-month days only fill columns that the current month left blank, so a
            // current-month label always wins a shared column.
            x = (int) (dateDiffInDays(d,d0mesAnterior)+offSetA);
            String s = diasX.get(x);
            if (s == null || s.isEmpty())
                s = dayOfWeekS(d);
            diasX.set (x, s);
        }
        
        // popula valores y
        for (Venda v: list) {
            // A turno date after the previous month's last day belongs to the current month and
            // its shifted column. Otherwise it goes to the unshifted previous-month column.
            Date dT = v.getDate("trn_dtgerencial");
            if (dT.after(d1mesAnterior)) {
                x = (int) (dateDiffInDays(dT, d0)+offSet0);
                valorY.set (x, valorY.get(x).doubleValue()+v.getVrProdutos());
            } else {
                x = (int) (dateDiffInDays(dT, d0mesAnterior)+offSetA);
                valorY2.set (x, valorY2.get(x).doubleValue()+v.getVrProdutos());
            }
        }
        
        // Cria categorias do grafico (chart categories)
        CategoryChart chart = new CategoryChartBuilder().width(w).height(h).title("Vendas por Dia").yAxisTitle("R$").build();
        
        // Overlapped mode draws both series in the same column instead of side by side, which is
        // what lines up equal weekdays.
        chart.getStyler().setLegendPosition(LegendPosition.InsideNE);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setOverlapped(true);
        
        chart.getStyler().setYAxisLabelAlignment(TextAlignment.Right);
        chart.getStyler().setYAxisDecimalPattern("##,###");
        chart.getStyler().setYAxisMin(0D);
        
        chart.getStyler().setXAxisLabelRotation(90);
        chart.getStyler().setXAxisLabelAlignmentVertical(TextAlignment.Right);
        
        // Series
        CategorySeries series2 = chart.addSeries(Datetime.toStr_MMM_YYYY(d0mesAnterior),diasX, valorY2);
        // The previous month is drawn as a translucent orange stepped outline, and the current
        // month as blue bars added after it. Both legend entries are month-year names.
        series2.setChartCategorySeriesRenderStyle (CategorySeries.CategorySeriesRenderStyle.SteppedBar);
        Color cAux = Color.ORANGE;
        series2.setFillColor (new Color (cAux.getRed(), cAux.getGreen(), cAux.getBlue(), 80 ));
        series2.setLineColor (Color.ORANGE);
        
        CategorySeries series = chart.addSeries(Datetime.toStr_MMM_YYYY(d0), diasX, valorY);
        series.setFillColor (new Color (Color.BLUE.getRed(), Color.BLUE.getGreen(), Color.BLUE.getBlue(), 120 ));
        series.setLineColor (Color.BLUE);
        series.setChartCategorySeriesRenderStyle (CategorySeries.CategorySeriesRenderStyle.Bar);
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        // The builder reaches this point only when at least two days had sales.
        return bytes;
    }
    
    /**
     * Compares monthly sales totals for the turno's calendar year and the two years before it. A
     * year is drawn only if it has data, and the current year always is. Values are scaled to
     * thousands when any month exceeds 30000.
     */
    public static byte[] getImgGraficoVendasMes (int emp, int trn, int grp, int prd, int usr, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        // The company record is read only to put its name in the chart title.
        Empresa e = _getEmpresaDoDB (emp);
        Turno t;
        if (trn == 0) {
            t = new Turno().setLogSQL(false).retrieveOne("select * from Turno where emp=? order by trn desc limit 1", emp);
            if (t == null) throw new ToInterfaceException ("Turno fechado");
            trn = t.getTrn();
        } else
            t = _getTurnoExistente (emp, trn);
        
        // encontra dia 1 do ano da data do turno
        Date d0 = Datetime.getFirstDayOfYear(t.getDtGerencial());
        // d2 is computed here but nothing later reads it. The year bounds go back two years, from
        // the start of d0anoRetrasado to the end of d1.
        Date d1 = Datetime.getLastDayOfYear(d0);
        Date d2 = Datetime.sumDays(d1, 1);
        Date d1anoAnterior = Datetime.sumDays(d0,-1);
        Date d0anoAnterior = Datetime.getFirstDayOfYear(d1anoAnterior);
        Date d1anoRetrasado = Datetime.sumDays(d0anoAnterior,-1);
        Date d0anoRetrasado = Datetime.getFirstDayOfYear(d1anoRetrasado);
        // left(date, 7) keeps 'YYYY-MM', so each row is one month's Vd_VrProdutos total. The query
        // has no filters, and its parameters are emp and the three-year range.
        String sql = "select left(t.trn_dtgerencial,7) as trn_dtgerencial"
+        		"      ,sum(v.Vd_VrProdutos) as Vd_VrProdutos"
+        		" from Turno t"
+        		"    join Venda v on v.emp=t.emp and v.trn=t.trn"
+        		" where t.emp=?"
+        		"    and (t.trn_dtgerencial between ? and ?)";
        sql += " group by left(t.trn_dtgerencial,7)";
        
        // retrieve valores por mes
        RecordList<Venda> list = ((Venda) new Venda().setLogSQL(false)).retrieveListParameters(sql, emp, d0anoRetrasado, d1);
        // Only an empty result returns null, and the monthly action turns that into "Sem dados".
        if (list.size() <= 0) return null;

        // monta eixo x (mes)
        List<String> mesX = new ArrayList(12);
        List<Number> valorY0 = new ArrayList(12); // ano atual
        List<Number> valorY1 = new ArrayList(12); // ano anterior
        List<Number> valorY2 = new ArrayList(12); // ano retrasado
        
        // zera y's
        for (int i=0; i<12; i++) {
            valorY0.add(0D);
            valorY1.add(0D);
            valorY2.add(0D);
            // Stepping 30 days from the 11th of January (d0 + i*30 + 10) stays inside month i for
            // all twelve values. Day 41 falls in February and day 341 in December, so each label
            // is that month's name.
            Date d = sumDays(d0,i*30+10);
            mesX.add(Datetime.toStr_MMM(d));
        }
        
        // popula valores y
        int x;
        double val;
        double max = 0;
        int anoAtual = Datetime.getYear(d0);
        int anoAnterior = Datetime.getYear(d0anoAnterior);
        int anoRetrasado = Datetime.getYear(d0anoRetrasado);
        boolean temY1 = false;
        boolean temY2 = false;
        for (Venda v: list) {
            String anoMes = v.getString("trn_dtgerencial");
            // The characters after 'YYYY-' give the month, so "-07" maps to index 6.
            x = Str.strToInt(anoMes.substring(5))-1;
            // The year prefix decides the series. Anything that is neither the current nor the
            // previous year goes to the year before last.
            if (anoMes.startsWith(""+anoAtual)) {
                val = valorY0.get(x).doubleValue()+v.getVrProdutos();
                valorY0.set (x, val);
            } else if (anoMes.startsWith(""+anoAnterior)) {
                val = valorY1.get(x).doubleValue()+v.getVrProdutos();
                valorY1.set (x, valorY1.get(x).doubleValue()+v.getVrProdutos());
                temY1 = true;
            } else {
                val = valorY2.get(x).doubleValue()+v.getVrProdutos();
                valorY2.set (x, valorY2.get(x).doubleValue()+v.getVrProdutos());
                temY2 = true;
            }
            // max tracks the largest accumulated month across all three years, and the scaling
            // test below depends on it.
            max = val > max ? val : max;
        }
        String yTitle = "R$";
        // Above 30000, all three series are divided by 1000 and the axis title says so. For
        // example, 45000 is drawn as 45.
        if (max > 30000) {
            yTitle += " (x1000)";
            for (x=0; x<12; x++) {
                valorY0.set (x, valorY0.get(x).doubleValue()/1000);
                valorY1.set (x, valorY1.get(x).doubleValue()/1000);
                valorY2.set (x, valorY2.get(x).doubleValue()/1000);
            }
        }
        
        // Cria categorias do grafico (chart categories)
        CategoryChart chart = new CategoryChartBuilder().width(w).height(h).title("Vendas por Mes - "+e.getNome()).yAxisTitle(yTitle).build();
        
        chart.getStyler().setLegendPosition(LegendPosition.InsideNE);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setOverlapped(true);
        
        chart.getStyler().setYAxisLabelAlignment(TextAlignment.Right);
        chart.getStyler().setYAxisDecimalPattern("###,###");
        chart.getStyler().setYAxisMin(0D);
        
        chart.getStyler().setXAxisLabelRotation(90);
        chart.getStyler().setXAxisLabelAlignmentVertical(TextAlignment.Right);

        // Series
        if (temY2) {
            CategorySeries series2 = chart.addSeries(""+anoRetrasado, mesX, valorY2);
            series2.setChartCategorySeriesRenderStyle (CategorySeries.CategorySeriesRenderStyle.SteppedBar);
            Color cAux = Color.WHITE;
            series2.setFillColor (new Color (cAux.getRed(), cAux.getGreen(), cAux.getBlue(), 100));
            series2.setLineColor (Color.GRAY);
        }
        
        // Older years are added first and only when they had rows, so their stepped outlines sit
        // behind the current year's bars.
        if (temY1) {
            CategorySeries series1 = chart.addSeries(""+anoAnterior, mesX, valorY1);
            series1.setChartCategorySeriesRenderStyle (CategorySeries.CategorySeriesRenderStyle.SteppedBar);
            Color cAux = Color.ORANGE;
            series1.setFillColor (new Color (cAux.getRed(), cAux.getGreen(), cAux.getBlue(), 80));
            series1.setLineColor (Color.ORANGE);
        }
        
        CategorySeries series = chart.addSeries(""+anoAtual, mesX, valorY0);
        series.setFillColor (new Color (Color.BLUE.getRed(), Color.BLUE.getGreen(), Color.BLUE.getBlue(), 120 ));
        series.setLineColor (Color.BLUE);
        series.setChartCategorySeriesRenderStyle (CategorySeries.CategorySeriesRenderStyle.Bar);
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }
    
    
    
    
    /**
     * Serves the payment-method pie for an explicit turno. trn has no default here and is not
     * resolved from 0.
     */
    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno"})
    public HttpServletResponse getGraficoFormasPagamento (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn")                         int trn,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")    int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        byte[] bytes = getImpGraficoFormasPagamento (emp, trn, usr, w, h, BitmapFormat.PNG);
        if (bytes == null)
            throw new ToInterfaceException ("Sem dados");

        response.setContentType("image/png");
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
        return response;
    }
    
    /**
     * Draws one slice per payment description and type code, summing pag_valor. The slices arrive
     * largest first, and usr optionally restricts the chart to payments launched by that user.
     */
    public static byte[] getImpGraficoFormasPagamento (int emp, int trn, int usr, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t = _getTurnoExistente (emp, trn);
        String sql = "select fpg_desc, fpg_nfetpag"+
                "      ,count(vp.pag) as q"+
                ",sum(vp.pag_valor) as pag_valor"+
                " from Venda  v"+
                "    join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd"+
                "    left join FormaPagamento fp on vp.emp=fp.emp and vp.fpg=fp.fpg"+
                "    left join Usuario u on u.usr=vp.usr_lancou"+
                " where v.emp=? and v.trn=?"+
                (usr>0?" and vp.usr_lancou="+usr:"")+
                " group by fpg_desc, fpg_nfetpag"+
                " order by pag_valor desc";
        RecordList<VendaPagamento> list = new VendaPagamento().retrieveListParameters(sql, emp, trn);
        // A turno without payments returns null, and the action turns that into "Sem dados".
        if (list.size() <= 0) return null;
        
        // Create Chart
        PieChart chart = new PieChartBuilder().width(w).height(h).title("Meios de Pagamento: #"+trn+" "+Datetime.toStr_DD_MMM(t.getDtGerencial())+" ("+Datetime.dayOfWeekS(t.getDtGerencial())+")")
            .theme(Styler.ChartTheme.GGPlot2).build();
        
        // Customize Chart
        chart.getStyler().setLegendPosition(LegendPosition.InsideNW);
        // Both pie builders share the same legend, annotation distance, plot size, start angle and
        // border styling.
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setAnnotationDistance(1.15);
        chart.getStyler().setPlotContentSize(.7);
        chart.getStyler().setStartAngleInDegrees(25);

        chart.getStyler().setPlotBorderVisible(true);
        chart.getStyler().setPlotBorderColor(Color.BLACK);
        chart.getStyler().setPlotBackgroundColor(Color.WHITE);
        chart.getStyler().setLegendBorderColor(Color.BLACK);

        // cada tipo de pagamento com cor propria, apenas na primeira fatia
        String cores = "";
        for (VendaPagamento vp: list) {
            PieSeries ps = chart.addSeries (vp.getDesc()+moneyInt(" - R$", vp.getValor()), vp.getValor());
            String tPag = vp.getString("fpg_nfetpag"); // 01=dinheiro , 02=cheque , 03=cdc , 04=cdd
            if (cores.contains("|"+tPag+"|")) continue;
            switch (tPag) {
                case "01": ps.setFillColor(Color.CYAN); break;
                case "03": ps.setFillColor(new Color(Color.YELLOW.getRed(), Color.YELLOW.getGreen(), Color.YELLOW.getBlue(), 90)); break;
                case "04": ps.setFillColor(new Color(Color.GREEN.getRed(), Color.GREEN.getGreen(), Color.GREEN.getBlue(), 90)); break;
            }
            cores += "|"+tPag+"|";
        }
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }
    
    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno"})
    public HttpServletResponse getGraficoUsuarios (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn")                         int trn,
            @Cmd.Param(name="grp", defaultValue="")        int grp,
            @Cmd.Param(name="prd", defaultValue="")        int prd,
            @Cmd.Param(name=P.H,   defaultValue="600")    int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        byte[] bytes = getImgGraficoUsuarios (emp, trn, grp, prd, w, h, BitmapFormat.PNG);
        if (bytes == null)
            throw new ToInterfaceException ("Sem dados");

        response.setContentType("image/png");
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
        return response;
        
    }
    
    
    /**
     * Draws a pie of item value per launching user for one turno. Items without a user are grouped
     * as '(cliente)', and optional product and group filters apply.
     */
    public static byte[] getImgGraficoUsuarios (int emp, int trn, int grp, int prd, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t = _getTurnoExistente (emp, trn);
        String sql = "select ifnull(u.usr_nome,'(cliente)') as usr_nome"+
                "      ,sum(vi.Itm_Qtd) as Itm_Qtd,sum(vi.Itm_VrUnitario*Itm_Qtd) - sum(ifnull(vi.Itm_VrDesconto,0)) as _vr"+
                " from Venda  v"+
                "    join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd"+
                "    left join Usuario u on vi.usr_lancou=u.usr"+
                "    left join Produto p on vi.emp=p.emp and vi.prd=p.prd"+
                "    left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"+
                " where v.emp=? and v.trn=?"+
                "   and vi.itm_status in "+VendaItem.STATUS.SQL.IN_QUE_PODE_SER_COBRADO;
        if (prd>0) sql += " and vi.prd="+prd;
        if (grp>0) sql += " and p.grp="+grp;
        sql += " group by usr_nome order by _vr desc";
        
        RecordList<VendaItem> list = new VendaItem().retrieveListParameters (sql, emp, trn);
        // No chargeable items means null, and the action turns that into "Sem dados".
        if (list.size() <= 0) return null;
        
        // Create Chart
        PieChart chart = new PieChartBuilder().width(w).height(h).title("Garçons: #"+trn+" "+Datetime.toStr_DD_MMM(t.getDtGerencial())+" ("+Datetime.dayOfWeekS(t.getDtGerencial())+")")
            .theme(Styler.ChartTheme.GGPlot2).build();
        
        // Customize Chart
        chart.getStyler().setLegendPosition(LegendPosition.InsideNW);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setAnnotationDistance(1.15);
        chart.getStyler().setPlotContentSize(.7);
        chart.getStyler().setStartAngleInDegrees(25);

        chart.getStyler().setPlotBorderVisible(true);
        chart.getStyler().setPlotBorderColor(Color.BLACK);
        chart.getStyler().setPlotBackgroundColor(Color.WHITE);
        chart.getStyler().setLegendBorderColor(Color.BLACK);

        for (VendaItem vi: list) {
            // The label is built before the zeroing below, so a negative amount still appears in
            // the legend text.
            String label = vi.getString("usr_nome")+moneyInt(" - R$", vi.getValor());
            // valores negativos entram zerados no grafico
            if (vi.getValor() < 0) {
                vi.setVrUnitario(0d).setQtd(0);
            }
            chart.addSeries (label, vi.getValor());
        }
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }
    

    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno"})
    public HttpServletResponse getGraficoGrupos (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn")                         int trn,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")    int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        byte[] bytes = getImgGraficoGrupos (emp, trn, usr, w, h, BitmapFormat.PNG);
        if (bytes == null)
            throw new ToInterfaceException ("Sem dados");

        response.setContentType("image/png");
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
        return response;
    }

    /**
     * Draws product groups as bars, the first 12 positive groups each at x = 1..12. The remaining
     * positive groups become one further bar. Only items whose status is neither 'Y' nor 'X'
     * count, and usr optionally filters by launching user.
     */
    public static byte[] getImgGraficoGrupos (int emp, int trn, int usr, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t = _getTurnoExistente (emp, trn);
String sql = "select grp_desc"
+        		"      ,sum(vi.Itm_Qtd) as Itm_Qtd,sum(vi.Itm_VrUnitario*Itm_Qtd) - sum(ifnull(vi.Itm_VrDesconto,0)) as _vr"
+        		" from Venda  v"
+        		"    join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd"
+        		"    left join Usuario u on vi.usr_lancou=u.usr"
+        		"    left join Produto p on vi.emp=p.emp and vi.prd=p.prd"
+        		"    left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
+        		" where v.emp=? and v.trn=?"
+        		"   and vi.itm_status not in ('Y','X')";
        if (usr>0) sql += " and vi.usr_lancou="+usr;sql += " group by grp_desc order by _vr desc";
        
        RecordList<VendaItem> list = new VendaItem().retrieveListParameters (sql, emp, trn);
        // An empty result returns null, and the action turns that into "Sem dados".
        if (list.size() <= 0) return null;
        
        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().width(w).height(h).title("Grupos de Produto: #"+trn+" "+Datetime.toStr_DD_MMM(t.getDtGerencial())+" ("+Datetime.dayOfWeekS(t.getDtGerencial())+")").yAxisTitle("Venda").build();
        
        chart.getStyler().setLegendPosition(LegendPosition.InsideNE);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setYAxisLabelAlignment(TextAlignment.Right);
        chart.getStyler().setYAxisDecimalPattern("$ ##,###");
        chart.getStyler().setPlotBorderVisible(true);
        chart.getStyler().setPlotBorderColor(Color.BLACK);
        chart.getStyler().setPlotBackgroundColor(Color.WHITE);
        chart.getStyler().setLegendBorderColor(Color.BLACK);
        chart.getStyler().setXAxisTicksVisible(false);
        
        double tot = 0;
        // tot includes zero and negative groups, so the percentages are shares of the net total.
        // For example, 250 of 1000 shows 25%.
        for (VendaItem vi: list) tot += vi.getValor();
        
        // ate 12 grupos, o resto somado em "outros"
        int z = 0;
        // viOutro keeps the last overflow group, which is used only when exactly one group
        // overflowed.
        VendaItem viOutro = null;
        int nOutros = 0;
        double outros = 0;
        for (VendaItem vi: list) {
            // The label shows quantity, description, amount and rounded percentage. When tot is 0
            // the percentage is written as 0, which avoids dividing by zero.
            String label = ""+doubleNoDecimalsIf0(vi.getQtd())+"x "+vi.getString("grp_desc")+moneyInt(" - R$", vi.getValor())+" ("+(tot!=0 ? ""+Math.round(vi.getValor()*100/tot):"0")+"%)";
            // Non-positive groups are skipped before counting, so they neither take one of the 12
            // slots nor add to the overflow sum.
            if (vi.getValor() <= 0) continue;
            // ++z places each bar one x step right of the last. The overflow bar, if any, takes
            // position z+1.
            if (z < 12) {
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { vi.getValor() });
            } else {
                outros += vi.getValor();
                nOutros++;
                viOutro = vi;
            }
        }
        // A single overflow group keeps its own name, while several are merged into one labelled
        // count. For example, 15 positive groups give 12 bars plus "3 OUTROS GRUPOS".
        if (outros > 0)
            if (nOutros == 1) {
                VendaItem vi = viOutro;
                String label = vi.getString("grp_desc")+moneyInt(" - R$", vi.getValor())+" ("+(tot!=0 ? ""+Math.round(vi.getValor()*100/tot):"0")+"%)";
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { vi.getValor() });
            } else {
                String label = (""+nOutros)+" OUTROS GRUPOS"+moneyInt(" - R$", outros)+" ("+(tot!=0 ? ""+Math.round(outros*100/tot):"0")+"%)";
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { outros });
            }
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }

    @Cmd.Action
    @Cmd.Security(roles={"gerencia.turno"})
    public HttpServletResponse getGraficoProdutos (
            @Cmd.Param(name="emp")                         int emp,
            @Cmd.Param(name="trn")                         int trn,
            @Cmd.Param(name="usr", defaultValue="")        int usr,
            @Cmd.Param(name=P.H,   defaultValue="600")    int h,
            @Cmd.Param(name=P.W,   defaultValue="800")     int w)
            throws SQLException, IOException {
        
        if (SqlDB.slowQuery10sBefore(120))
            throw new ToInterfaceException ("Tente novamente em 2 minutos");
        
        byte[] bytes = getImgGraficoProdutos (emp, trn, usr, w, h, BitmapFormat.PNG);
        if (bytes == null)
            throw new ToInterfaceException ("Sem dados");

        response.setContentType("image/png");
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
        return response;
    }

    /**
     * Same layout as the group chart but per product description. It counts chargeable statuses
     * and adds up the overflow quantity so that the merged label can show it.
     */
    public static byte[] getImgGraficoProdutos (int emp, int trn, int usr, int w, int h, BitmapFormat formato)
            throws SQLException, IOException {
        Turno t = _getTurnoExistente (emp, trn);
String sql = "select prd_desc"
+        		"      ,sum(vi.Itm_Qtd) as Itm_Qtd,sum(vi.Itm_VrUnitario*Itm_Qtd) - sum(ifnull(vi.Itm_VrDesconto,0)) as _vr"
+        		" from Venda  v"
+        		"    join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd"
+        		"    left join Usuario u on vi.usr_lancou=u.usr"
+        		"    left join Produto p on vi.emp=p.emp and vi.prd=p.prd"
+        		"    left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
+        		" where v.emp=? and v.trn=?"
+        		"   and vi.itm_status in "+VendaItem.STATUS.SQL.IN_QUE_PODE_SER_COBRADO;
        if (usr>0) sql += " and vi.usr_lancou="+usr; sql += " group by prd_desc order by _vr desc";
	
        
        RecordList<VendaItem> list = new VendaItem().retrieveListParameters (sql, emp, trn);
        if (list.size() <= 0) return null;
        
        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().width(w).height(h).title("Produtos: #"+trn+" "+Datetime.toStr_DD_MMM(t.getDtGerencial())+" ("+Datetime.dayOfWeekS(t.getDtGerencial())+")").yAxisTitle("Venda").build();
        
        chart.getStyler().setLegendPosition(LegendPosition.InsideNE);
        chart.getStyler().setLegendVisible(true);
        chart.getStyler().setYAxisLabelAlignment(TextAlignment.Right);
        chart.getStyler().setYAxisDecimalPattern("$ ##,###");
        chart.getStyler().setPlotBorderVisible(true);
        chart.getStyler().setPlotBorderColor(Color.BLACK);
        chart.getStyler().setPlotBackgroundColor(Color.WHITE);
        chart.getStyler().setLegendBorderColor(Color.BLACK);
        chart.getStyler().setXAxisTicksVisible(false);
        
        double tot = 0;
        for (VendaItem vi: list) {
            tot += vi.getValor();
        }
        
        // ate 12 produtos, o resto somado em "outros"
        int z = 0;
        int nOutros = 0;
        double outros = 0;
        // qOutros sums item quantities of the overflow products, not the number of products, which
        // nOutros holds.
        double qOutros = 0;
        VendaItem viOutro = null;
        for (VendaItem vi: list) {
            
            String label = ""+doubleNoDecimalsIf0(vi.getQtd())+"x "+vi.getString("prd_desc")+moneyInt(" - R$", vi.getValor())+" ("+(tot!=0 ? ""+Math.round(vi.getValor()*100/tot):"0")+"%)";
            if (vi.getValor() <= 0) continue;
            if (z < 12) {
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { vi.getValor() });
            } else {
                outros += vi.getValor();
                qOutros += vi.getQtd();
                nOutros++;
                viOutro = vi;
            }
        }
        if (outros > 0)
            if (nOutros == 1) {
                VendaItem vi = viOutro;
                String label = (""+doubleNoDecimalsIf0(vi.getQtd()))+"x "+vi.getString("prd_desc")+moneyInt(" - R$", vi.getValor())+" ("+(tot!=0 ? ""+Math.round(vi.getValor()*100/tot):"0")+"%)";
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { vi.getValor() });
            } else {
                String label = ""+doubleNoDecimalsIf0(qOutros)+"x OUTROS "+nOutros+" PRODUTOS"+moneyInt(" - R$", outros)+" ("+(tot!=0 ? ""+Math.round(100*outros/tot):"0")+"%)";
                chart.addSeries(label, new double[] { ++z * 1 }, new double[] { outros });
            }
        
        // Convert to Img
        byte[] bytes = BitmapEncoder.getBitmapBytes (chart, formato);
        return bytes;
    }

    /**
     * Builds a per-person CSV for a turno, one line per perfil letter of each sale, under a fixed
     * header. The output covers every sale of the turno, including internal ones, and trn 0
     * resolves to the company's highest turno.
     */
    public static String csvGraficoPresenca(int emp, int trn) throws SQLException, IOException {
    	// In the else branch, _getTurnoExistente is called only for whatever checks it makes, and
    	// its result is not kept.
    	if (trn == 0) {
   		 Turno t = new Turno().setLogSQL(false).retrieveOne("select * from Turno where emp=? order by trn desc limit 1", emp);
    		if (t == null) throw new ToInterfaceException("Turno fechado");
    		trn = t.getTrn();
    	} else
    		_getTurnoExistente(emp, trn);
    	
    	// emp and trn are concatenated as integers, and the Cliente columns come along with each
    	// sale.
    	String sql = "select v.*, c.* "+
    			"from Venda  v "+
    			"left join Cliente c on c.emp=v.emp and c.cli=v.cli "+
    			"where v.emp="+emp+" and v.trn="+trn;
    	
    	StringBuffer result = new StringBuffer();
    	// Each line has five fields. The last one is always the literal "Total".
    	result.append("Perfil;Ingresso;Onde;Pagamento;Total\n");
    	RecordList<Venda> list = ((Venda) new Venda().setLogSQL(false)).retrieveListParameters(sql);
    	for (Venda v: list) {
    		// perfis holds one letter per person. When it is shorter than the people count, its
    		// last letter fills the gap, so "AB" with 4 people becomes "ABBB". A longer string
    		// keeps all its letters.
    		String perfis = v.getPerfil();
    		if (!perfis.isEmpty() && v.getPessoas() > perfis.length())
    			perfis += Str.repl(perfis.substring(perfis.length()-1), v.getPessoas()-perfis.length());
    		// An empty perfil becomes one space per person, and each space is shown as Sem Perfil.
    		// With 0 people and no perfil, the sale produces no lines.
    		if (perfis.isEmpty()) // forca exibicao de um item para cada pessoa
    			perfis = Str.repl(" ", v.getPessoas());
    		
    		for (int i=0; i<perfis.length(); i++) {
    			String perfil = perfis.substring(i,i+1);
    			
    			// Counter sales always show Balcão, whatever the letter.
    			result.append(v.isBalcao() ? "Balcão" : (perfil.equals(" ") ? "Sem Perfil" : perfil));
    			result.append(";");
    			
    			// The entry price is the couvert split evenly across people, so 60 for 3 people
    			// shows 20 each. A zero couvert shows R$0 only for lines with a perfil, and
    			// counter sales or 0 people leave it empty.
    			result.append (v.isBalcao() ? "" :(v.getPessoas()==0) ? "" :
    						(v.getVrCouvert() == 0 ? (perfil.equals(" ") ? "" : "R$0") : Str.money("R$", v.getVrCouvert() / v.getPessoas())));
    			// The location is blank for counter sales, otherwise left or still inside
    			// according to vd_hrsaida.
    			result.append(v.isBalcao() ? ";;" : (v.getHrSaida() != null) ? ";Já saiu;" : ";Dentro;");
    			
    			// Counter sales and people who have left get an empty payment field. Otherwise the
    			// field reads Já pagou when nothing is owed, Sem consumo when no products were
    			// consumed, and Consumindo in all other cases.
    			result.append (v.isBalcao() || v.getHrSaida() != null ? ";" :
    				(v.getVrFalta() == 0 ? "Já pagou;" : 
    					(v.getVrProdutos() == 0 ? "Sem consumo;" :
    						"Consumindo;")));
    			result.append("Total\n");
    		}
    	}
    	
    	// The header is always present, so a turno without sales still returns one line.
    	return result.toString();
    }

    /**
     * P holds the request parameter names for image height and width. Every chart action reads its
     * size through them.
     */
    public static class P {
        public final static String H = "_h";
        public final static String W = "_w";
    }
    
}
