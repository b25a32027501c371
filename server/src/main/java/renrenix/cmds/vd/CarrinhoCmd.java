/*
 * Declares an empty command class restricted to the vendas role, inheriting all behaviour from
 * VendasCmd.
 */
package renrenix.cmds.vd;

import telnovo.web.Cmd;

@Cmd.Security(roles="vendas")
public class CarrinhoCmd extends VendasCmd {
}
