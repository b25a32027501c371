/*
 * Runs shell scripts on the server: a deploy action, limited by role and by one user id, runs a
 * fixed script through sudo and returns its output lines, which readBashScript captures.
 */
package renrenix.cmds;

import renrenix.Constantes;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class SystemCmd extends RenreNixCmd {

    private static final Logger LOGGER = Constantes.LOGGER;

    @Cmd.Action
    @Cmd.Security(roles = {"vendas"})
    public List<String> fullDeploy(@Cmd.Param(autofill = true, name = "usr") int usr) throws Exception {
        // Only this one user id may trigger the deploy, on top of the role check.
        if (usr != 155) {
            throw new ToInterfaceException("Not Carlos");
        }
        List<String> result = new ArrayList();
        BufferedReader br = readBashScript("echo SUDO_PASSWORD | sudo -S -u ubuntu /home/ubuntu/fullDeploy.sh");
        // The reader wraps an in-memory copy, so ready() stays true until every captured line has
        // been read.
        while (br.ready()) {
            result.add(br.readLine());
        }
        return result;
    }


    /**
     * Executa o script e aguarda o seu término. Deve ser usado para scripts de poucos segundos de duração de
     * execução.
     *
     * @return a saída do script de execução
     */
    public static BufferedReader readBashScript(String script) throws InterruptedException, IOException {
        // stderr goes to the server's own stderr; stdout is read fully before waitFor, so a large
        // output cannot fill the pipe and stall the process.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", script);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process proc = pb.start();
        CharArrayWriter out = new CharArrayWriter();
        try (Reader in = new InputStreamReader(proc.getInputStream())) {
            in.transferTo(out);
        }
        proc.waitFor();
        BufferedReader result = new BufferedReader(new CharArrayReader(out.toCharArray()));
        return result;
    }
}
