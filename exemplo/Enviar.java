import java.util.ArrayList;
import java.util.Arrays;

import br.com.rensanix.Email;

/**
 * Example: sends one e-mail through br.com.rensanix.Email. Arguments:
 * host port user password sender recipients(comma-separated) subject body [image [attachment ...]]
 */
public class Enviar {

	public static void main(String[] args) {
		// Attachments start at index 9, after the image; min keeps subList valid, and empty, when
		// fewer than nine arguments are given.
		ArrayList arquivos = new ArrayList(Arrays.asList(args).subList(Math.min(args.length, 9), args.length));
		String erro = new Email().enviaEmail(args[0], Integer.parseInt(args[1]), false, args[4], args[2], args[3], true, false, false,
				args[6], args[7], args.length > 8 ? args[8] : "", arquivos, new ArrayList(Arrays.asList(args[5].split(","))));
		// An empty result means the send succeeded.
		System.out.println(erro.isEmpty() ? "E-mail enviado." : erro);
	}
}
