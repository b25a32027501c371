/*
 * Recomputes stock movement data for one company's turnos, working through the database layer that
 * GuruDB.init sets up. main fixes company 100 and starting turno 1015, then hands each matching
 * turno to EstoqueCmd. compraAPartirDosArquivos rebuilds purchases from stored Arquivo records:
 * with a zero start it resets every file and wipes the company's ProdutoIO, CompraDuplicata,
 * CompraItem and Compra rows; otherwise it reprocesses each file from that number up and drops the
 * Compra previously linked to it.
 */
package renrenix.migracao;

import renrenix.Constantes;
import renrenix.cmds.EstoqueCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.ProdutoIO;
import renrenix.entities.Turno;
import renrenix.nfe.NFeMapper;

import guru.GuruDB;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class AjustesNaBase_ProdutoIOArquivo {
    private static final Logger LOGGER = Constantes.LOGGER;

    public static void main(String[] args) throws Exception {
        GuruDB.init();       
        
        
        int emp = 100;
        produtoIOTurnos(emp, 1015);

    }    
    

    private static void produtoIOTurnos(int emp, int trn) throws SQLException {
        System.out.println("--------------------------------- produtoIOTurnos ");

        // Selects every turno of the company numbered at or above trn, so 1015 covers 1015, 1016
        // and every later one.
        List<Turno> turnos = new Turno().retrieveList("select * from Turno where emp=" + emp + "   and trn>=" + trn);
        for (Turno t : turnos) {
            EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(emp, t.getTrn());
            // Only a hint to the JVM to reclaim memory between turnos, since each recalculation
            // may load many rows.
            System.gc();
        }

    }

    private static void compraAPartirDosArquivos(int emp, int arq0) throws Exception {
        System.out.println("--------------------------------- compraAPartirDosArquivos ");

        // A zero start means a full rebuild, so every file is marked unprocessed and all derived
        // purchase rows of the company are deleted first.
        if (arq0 == 0) {
            new Arquivo().execUpdate("update Arquivo set arq_processado='N' where emp=" + emp);
            new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + emp);
            new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp=" + emp);
            new CompraItem().execUpdate("delete from CompraItem where emp=" + emp);
            new Compra().execUpdate("delete from Compra where emp=" + emp);
        }

        // The left join keeps files that have no Compra yet, and their cmp column comes back
        // empty.
        String sql = 
            "select a.arq, c.cmp   " +
            "from Arquivo a   " +
            "left join Compra c on c.emp=a.emp and c.arq=a.arq   " +
            "where a.emp=" + emp + "   " +
            "and a.arq>=" + arq0;

        List<Arquivo> list = new Arquivo().retrieveList(sql, 0, 9999);
        for (Arquivo a : list) {
            // The linked purchase number is read before a is replaced, because the reloaded record
            // comes only from the Arquivo table.
            int cmp = a.getInt("cmp");
            a = new Arquivo(emp, a.getArq()).retrieve();
            // Files with empty content are skipped and their existing Compra rows are not deleted.
            if (a.getConteudo().isEmpty()) {
                continue;
            }

            System.out.println(a);
            NFeMapper.processaArquivo(a);
            a.setProcessado(false);
            a.update();
            // cmp was captured before processing, so these deletes remove the purchase that was
            // linked to the file before this run.
            if (cmp != 0) {
                new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + emp + " and cmp=" + cmp);
                new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp=" + emp + " and cmp=" + cmp);
                new CompraItem().execUpdate("delete from CompraItem where emp=" + emp + " and cmp=" + cmp);
                new Compra().execUpdate("delete from Compra where emp=" + emp + " and cmp=" + cmp);
            }
            System.gc();
        }

    }
}
