package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

/**
 * The loader's config files (stand-in launcher): reads a spec's TOML file with tomlj, puts the
 * default back for a missing or invalid value, and writes the file (defaults, comments, ranges)
 * when it is missing or was corrected. save() on a value writes the file again.
 */
final class ConfigFiles
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFiles.class);

	private ConfigFiles()
	{
	}

	static void load(ModConfig config, Path directory) throws IOException
	{
		ModConfigSpec spec = config.getSpec();
		Path file = directory.resolve(config.getFileName());
		boolean rewrite = !Files.exists(file);
		TomlParseResult toml = rewrite ? null : Toml.parse(file);
		if (toml != null && toml.hasErrors())
		{
			// A file that is not valid TOML is overwritten with defaults and no copy is kept,
			// while NeoForge's config tracker backs up a broken config file before it recreates
			// it.
			LOGGER.warn("Config file {} is not valid TOML ({}); using defaults", file, toml.errors().get(0).toString());
			toml = null;
			rewrite = true;
		}
		for (ModConfigSpec.ConfigValue<?> value : spec.getValues())
		{
			Object raw = toml == null ? null : plain(toml.get(value.getPath()));
			if (!value.load(raw))
			{
				if (raw != null)
				{
					LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}", String.join(".", value.getPath()), raw, value.getDefault());
				}
				rewrite = true;
			}
		}
		spec.afterLoad(() -> write(spec, file));
		if (rewrite)
		{
			write(spec, file);
		}
		LOGGER.info("Loaded {} config file {}", config.getType().name().toLowerCase(java.util.Locale.ROOT), file);
	}

	private static Object plain(Object tomlValue)
	{
		return tomlValue instanceof TomlArray array ? array.toList() : tomlValue;
	}

	static void write(ModConfigSpec spec, Path file)
	{
		StringBuilder text = new StringBuilder();
		List<String> section = List.of();
		for (ModConfigSpec.ConfigValue<?> value : spec.getValues())
		{
			List<String> path = value.getPath();
			List<String> parent = path.subList(0, path.size() - 1);
			if (!parent.equals(section))
			{
				section = parent;
				text.append(text.length() == 0 ? "" : "\n");
				comment(text, spec.getSectionComment(parent), "");
				text.append('[').append(String.join(".", parent)).append("]\n");
			}
			String indent = parent.isEmpty() ? "" : "\t";
			comment(text, value.getComment(), indent);
			if (value.getRange() != null)
			{
				text.append(indent).append("#Range: ").append(value.getRange()).append('\n');
			}
			if (value instanceof ModConfigSpec.EnumValue<?> enumValue)
			{
				text.append(indent).append("#Allowed Values: ")
					.append(enumValue.getAllowedValues().stream().map(Enum::name).collect(Collectors.joining(", "))).append('\n');
			}
			text.append(indent).append(path.get(path.size() - 1)).append(" = ").append(toToml(value.get())).append('\n');
		}
		try
		{
			Files.createDirectories(file.getParent());
			Files.writeString(file, text, StandardCharsets.UTF_8);
		}
		catch (IOException failure)
		{
			throw new java.io.UncheckedIOException("Cannot write config file " + file, failure);
		}
	}

	private static void comment(StringBuilder text, String comment, String indent)
	{
		if (comment != null)
		{
			for (String line : comment.split("\n"))
			{
				text.append(indent).append('#').append(line).append('\n');
			}
		}
	}

	private static String toToml(Object value)
	{
		if (value instanceof String string)
		{
			return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		}
		if (value instanceof Enum<?> constant)
		{
			return '"' + constant.name() + '"';
		}
		if (value instanceof List<?> list)
		{
			List<String> items = new ArrayList<>();
			list.forEach(item -> items.add(toToml(item)));
			return "[" + String.join(", ", items) + "]";
		}
		return String.valueOf(value);
	}
}
