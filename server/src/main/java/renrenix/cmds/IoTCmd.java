/*
 * Provides CORS-enabled actions for an external client. It lists company 100's product images with
 * their tags, and it creates, updates, clears and deletes rectangular Tag records for each image
 * id. It also sums sales over a date window, lists recent purchases, and stores and queries sensor
 * metrics. Image ids are "emp-prd" strings built in getImages and reused as tag_imageid by the tag
 * actions. takeMetrics writes a batch only when its mac and sequence pair has no rows yet, so
 * resending a batch adds nothing.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Compra;
import renrenix.entities.Metric;
import renrenix.entities.Tag;
import renrenix.entities.Venda;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.JSONWraper;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class IoTCmd extends RenreNixCmd {

	private static final Logger LOGGER = Constantes.LOGGER;
	
	@Cmd.Action
	@Cmd.Cors
	public List<Entity> getImages() throws Exception {
		// The concat builds ids such as "100-42". Rows come newest last purchase first.
		String sql = "select concat(emp,'-',prd) as id, prd_desc as description, prd_img as hdurl, prd_ultimacompra as timestamp"
			+ " from Produto where emp in (100) "
			+ " and prd_img is not null order by prd_ultimacompra desc";

		List<Entity> result = new Entity().retrieveListParameters(sql);
		
		for(Entity e: result) {
			// Each image costs one more Tag query.
			e.set("tags", getTags(e.getString("id")));
		}
		return result;
	}
	
	@Cmd.Action
	@Cmd.Cors
	public Tag clearTags(@Cmd.Param(name="tag_imageid") String id) throws Exception {
		// The count is read before the delete, so the response reports how many tags were removed,
		// with qtd 0 when there were none.
		Tag result = new Tag().retrieveOne("select tag_imageid, count(*) qtd from Tag where tag_imageid=?", id );
		new Tag().execUpdate( "delete from Tag where tag_imageid=?", id);
		
		return result;
	}

	@Cmd.Action
	@Cmd.Cors
	public Tag saveTag(			
				@Cmd.Param(name="tag_imageid") String id,
				@Cmd.Param(name="tag", defaultValue="") int tag, //0: insert
				@Cmd.Param(name="tag_desc") String desc,
				@Cmd.Param(name="tag_top") int top,
				@Cmd.Param(name="tag_left") int left,
				@Cmd.Param(name="tag_right") int right,
				@Cmd.Param(name="tag_bottom") int bottom			
				

			) throws Exception {

		String s = desc.trim();
		if (s.isEmpty())
			throw new ToInterfaceException("Empty description not allowed");

		Tag t;
		// Tag 0, which is also the value for an empty parameter, inserts a new tag. A positive tag
		// updates only a row matching both tag and image id.
		if (tag>0) {
			t = new Tag().retrieveOne("select * from Tag where tag=? and tag_imageid=?", tag, id );
			if (t==null)
				throw new ToInterfaceException("Tag not found ["+tag+","+id+"]");

			// setCoordinates takes top, left, bottom, right, an order that differs from the
			// parameter list.
			t.setDesc(s).setCoordinates(top, left, bottom, right);
			t.update();
		} else {
			t = new Tag();
			t.setImageId(id).setDesc(s).setCoordinates(top, left, bottom, right);
			t.insert();
		}
		
		return t;
	}

	@Cmd.Action
	@Cmd.Cors
	public Tag deleteTag(@Cmd.Param(name="tag_imageid") String id, @Cmd.Param(name="tag") int tag) throws Exception {
		Tag t = new Tag().retrieveOne("select * from Tag where tag=? and tag_imageid=?", tag, id );
		if (t==null)
			throw new ToInterfaceException("Tag not found ["+tag+","+id+"]");

		t.delete();
		return t;
	}
	
	@Cmd.Action
	@Cmd.Cors
	public List<Tag> getTags(@Cmd.Param(name="tag_imageid") String id) throws Exception {
		List<Tag> result = new Tag().retrieveListParameters("select * from Tag where tag_imageid=?", id);
		return result;
	}

	@Cmd.Action
	@Cmd.Cors
	public List<Tag> getAllTags() throws Exception {
		List<Tag> result = new Tag().retrieveListParameters("select * from Tag order by Tag_ImageId, Tag");
		return result;
	}
	
	@Cmd.Action
	@Cmd.Cors
	public Venda getSales(
			@Cmd.Param(name="when", defaultValue="TODAY") String when,
			@Cmd.Param(name="user", defaultValue="") String user
			) throws Exception {
			
		Date d1 = new Date();
		// d0 starts at today's midnight and d1 at now. YESTERDAY sets both to getYesterday().
		// LAST_WEEK runs from seven days before today's midnight to yesterday. Any other value,
		// including the default TODAY, keeps today.
		Date d0 = Datetime.trunc(d1);
		switch(when) {
			case "YESTERDAY": d0=Datetime.getYesterday(); d1=d0; break;
			case "LAST_WEEK": d0=Datetime.sumDays(d0,-7); d1=Datetime.getYesterday(); break;
		}
 
		String sql = "select sum(vd_qtditens) as vd_qtditens, sum(vd_vrpagamentos) as vd_vrpagamentos"
			+ " from Empresa e"
			+ "   join Turno t on t.emp=e.emp and t.trn_dtgerencial between ? and ?"
			+ "   join Venda v on v.emp=t.emp and v.trn=t.trn"
			+ " where e.emp>0";
		
		Venda v = new Venda().retrieveOne(sql, d0, d1 );
		// Copies the summed item count into the Venda's own quantity field.
		v.setQtdItens( v.getInt("vd_qtditens") );

		return v;
	}

	@Cmd.Action
	@Cmd.Cors
	public List<Compra> getInvoices( @Cmd.Param(name="user", defaultValue="") String user) throws Exception {

		Date d1 = new Date();
		// The window runs from three days ago up to now.
		Date d0 = Datetime.sumDays(d1,-3);
		
		int lim = (int) (Math.random()*3+1); //gera [1,2,3]
		String sql = "select e.emp, c.cmp, f.frn_alias, c.cmp_vrtotal"
			+ " from Empresa e"
			+ "   join Compra c on c.emp=e.emp and c.cmp_dtgerencial between ? and ?"
			+ "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
			+ " where e.emp>0 and c.cmp"
			+ " order by c.cmp_hrabertura desc"
			+ " limit ?";
		
		List<Compra> result = new Compra().retrieveListParameters(sql, d0, d1, lim );
		
		return result;
	}

	@Cmd.Action
	@Cmd.Cors
	public Compra receiveInvoice(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="cmp") int cmp,
			@Cmd.Param(name="user", defaultValue="") String user
			) throws Exception {

		// Returns the result of _getCompraExistente unchanged.
		Compra c = _getCompraExistente(emp, cmp);
		
		return c;
	}


	@Cmd.Action
	@Cmd.Cors
	public Json takeMetrics(
		@Cmd.Param(name="json",defaultValue="") String json
		) throws Exception {

		// json: met_mac, met_seq, token, now e a lista metrics (met_time, met_sensor, met_value)
		JSONWraper j = new JSONWraper(json);
		
		j.getString("token");
		
		String mac = j.getString("met_mac");
		// now is the device clock at sending time. Each reading's age, now minus met_time, is
		// later subtracted from the server clock.
		long now = j.getLong("now");
		long seq = j.getLong("met_seq");

		Date d = new Date();

		JSONArray aa = j.getJSONArray("metrics");
		
		// A nonzero count means this mac and sequence pair was already stored.
		Metric m = new Metric().retrieveOne("select count(*) as q from Metric where met_mac=? and met_seq=?", mac, seq );
		int q=0;
		
		Json result = new Json();
		
		if (m.getInt("q")==0) {

			// All readings of the batch are inserted in one transaction. The commit happens only
			// if this call started it.
			DB.startTransaction();
			for (int i = 0; i < aa.length(); i++) {
				JSONWraper jj = new JSONWraper((JSONObject) aa.get(i));
				long t = now - jj.getLong("met_time");
				double v = jj.getDouble("met_value");
				int s = jj.getInt("met_sensor");
				
				m = new Metric(); 
				// For example, now=10000 and met_time=9400 give t=600, so the reading is stored
				// 600 ms before the server time d.
				m.setMac(mac).setSeq(seq).setTime( new Date(d.getTime()-t) ).setValue(v).setSensor(s);
				m.insert();
				q++;
			}
			DB.commitTransactionIfStartedInThisMethod();
			
			result.set("new-records", q);
		}
		else {  // ja existe.
			// Nothing is inserted; the response reports the count already stored.
			result.set("existing-records", m.getInt("q"));
		}
		
		return result;
	}

	@Cmd.Action
	@Cmd.Cors
	public RecordList<Entity> getMetrics(
		@Cmd.Param(name="met_mac") String mac,
		@Cmd.Param(name="met_seq", defaultValue="") long seq,
		@Cmd.Param(name="met_sensor", defaultValue="") int sensor,
		@Cmd.Param(name="met_time0", defaultValue="") Date d0,
		@Cmd.Param(name="met_time1", defaultValue="") Date d1,
		@Cmd.Param(name="token",defaultValue="") String token
		) throws Exception {
		
		// montar sql
		String sql = "select * from Metric where met_mac=?";
		// Zero seq or sensor, the values for empty parameters, and null dates leave that filter
		// out. Only mac is bound as a parameter.
		if (seq!=0) sql+= " and met_seq="+seq;
		if (sensor!=0) sql+= " and met_sensor="+sensor;
		if (d0!=null) sql+= " and met_time>='"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d0)+"'";
		if (d1!=null) sql+= " and met_time<='"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d1)+"'";
		sql+= " order by met_time";
		
		return new Entity().retrieveListParameters(sql,mac);
	}
	
	
	
}
