package guru.beans;

import telnovo.beans.Bean;
import telnovo.beans.PK;

/**
 * A fiscal document in the old bean model (telnovo.beans); its columns are those of the NF table.
 */
@PK(columns = { "emp", "nf_tipo", "nf_ambiente", "nf_serie", "nf_nnf" })
public class NF extends Bean<NF> {
}
