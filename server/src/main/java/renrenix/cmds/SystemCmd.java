package renrenix.cmds;

import renrenix.Constantes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
        if (usr != 155) {
            throw new ToInterfaceException("Not Carlos");
        }
        List<String> result = new ArrayList();
        BufferedReader br = readBashScript("sudo -u ubuntu /home/ubuntu/fullDeploy.sh < echo SUDO_PASSWORD");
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
        Process proc = Runtime.getRuntime().exec(script);
        BufferedReader result = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        proc.waitFor();
        return result;
    }
}
