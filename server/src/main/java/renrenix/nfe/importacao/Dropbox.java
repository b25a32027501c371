package renrenix.nfe.importacao;

/**
 * Declares an empty class in the import package, with no members.
 */
public class Dropbox {
}
