package renrenix.fb;

import renrenix.cmds.RenreNixCmd;

/**
 * Declares no members; all behaviour comes from RenreNixCmd.
 */
public class FacebookCmd
    extends RenreNixCmd
{
}
