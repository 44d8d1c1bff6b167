/*
 * Keeps every config value in memory. The builder files values under the current push path, and
 * build() links them to the spec. load() and set() then change only the held value, while the
 * loader's spec has its values read from and write to the loaded config file.
 */
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for the loader's ModConfigSpec: typed config values, each with its path, comment,
 * default and check (range, enum, list elements). Values hold their defaults until the launcher
 * loads the file; load() puts the default back for a missing or invalid entry, as the loader
 * corrects files. save() hands over to whoever loaded the spec.
 */
public final class ModConfigSpec
{
	private final List<ConfigValue<?>> values;
	private final Map<List<String>, String> sectionComments;
	private Runnable saveHandler = () -> {};
	private boolean loaded;

	private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments)
	{
		this.values = List.copyOf(values);
		this.sectionComments = Map.copyOf(sectionComments);
	}

	public List<ConfigValue<?>> getValues()
	{
		return values;
	}

	/** The comment given before push() of the section at this path, or null. */
	public String getSectionComment(List<String> sectionPath)
	{
		return sectionComments.get(sectionPath);
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/** Called by the launcher once the file's values are in; save() then calls the handler. */
	public void afterLoad(Runnable saveHandler)
	{
		this.saveHandler = saveHandler;
		this.loaded = true;
	}

	/**
	 * Before afterLoad the handler is empty, so a save does nothing here, whereas the loader's
	 * spec refuses to save while no config is loaded.
	 */
	public void save()
	{
		saveHandler.run();
	}

	public static class Builder
	{
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private final Map<List<String>, String> sectionComments = new HashMap<>();
		private final List<String> currentPath = new ArrayList<>();
		private String comment;

		public Builder comment(String... lines)
		{
			this.comment = String.join("\n", lines);
			return this;
		}

		public Builder push(String path)
		{
			return push(split(path));
		}

		public Builder push(List<String> path)
		{
			currentPath.addAll(path);
			if (comment != null)
			{
				sectionComments.put(List.copyOf(currentPath), comment);
				comment = null;
			}
			return this;
		}

		public Builder pop()
		{
			return pop(1);
		}

		public Builder pop(int count)
		{
			if (count > currentPath.size())
			{
				throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
			}
			for (int index = 0; index < count; index++)
			{
				currentPath.remove(currentPath.size() - 1);
			}
			return this;
		}

		public BooleanValue define(String path, boolean defaultValue)
		{
			return add(new BooleanValue(fullPath(split(path)), takeComment(), defaultValue));
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max)
		{
			return add(new IntValue(fullPath(split(path)), takeComment(), defaultValue, new Range<>(min, max)));
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max)
		{
			return add(new DoubleValue(fullPath(split(path)), takeComment(), defaultValue, new Range<>(min, max)));
		}

		public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue)
		{
			return add(new EnumValue<>(fullPath(split(path)), takeComment(), defaultValue));
		}

		/** A list that may be empty; every element must pass elementValidator. */
		public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
			Predicate<Object> elementValidator)
		{
			return add(new ListValue<T>(fullPath(path), takeComment(), defaultSupplier, elementValidator));
		}

		public ModConfigSpec build()
		{
			ModConfigSpec spec = new ModConfigSpec(values, sectionComments);
			values.forEach(value -> value.spec = spec);
			return spec;
		}

		private <V extends ConfigValue<?>> V add(V value)
		{
			if (values.stream().anyMatch(known -> known.getPath().equals(value.getPath())))
			{
				throw new IllegalArgumentException("Duplicate config value " + value.getPath());
			}
			values.add(value);
			return value;
		}

		private String takeComment()
		{
			String taken = comment;
			comment = null;
			return taken;
		}

		private List<String> fullPath(List<String> path)
		{
			List<String> full = new ArrayList<>(currentPath);
			full.addAll(path);
			return List.copyOf(full);
		}

		private static List<String> split(String path)
		{
			return Arrays.asList(path.split("\\."));
		}
	}

	public record Range<V extends Comparable<? super V>>(V min, V max)
	{
		public boolean test(V value)
		{
			return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
		}

		@Override
		public String toString()
		{
			return min + " ~ " + max;
		}
	}

	public abstract static class ConfigValue<T> implements Supplier<T>
	{
		private final List<String> path;
		private final String comment;
		private final Supplier<T> defaultSupplier;
		private ModConfigSpec spec;
		private T value;

		ConfigValue(List<String> path, String comment, Supplier<T> defaultSupplier)
		{
			this.path = path;
			this.comment = comment;
			this.defaultSupplier = defaultSupplier;
			this.value = defaultSupplier.get();
		}

		public List<String> getPath()
		{
			return path;
		}

		/** The comment written above the value, or null. */
		public String getComment()
		{
			return comment;
		}

		public T getDefault()
		{
			return defaultSupplier.get();
		}

		/** The allowed range, or null for values without one. */
		public Range<?> getRange()
		{
			return null;
		}

		/**
		 * Gives the default until a load changes it; the loader's ConfigValue.get throws
		 * IllegalStateException until its config is loaded.
		 */
		@Override
		public T get()
		{
			return value;
		}

		public void set(T value)
		{
			this.value = value;
		}

		public void save()
		{
			spec.save();
		}

		/**
		 * Takes a value read from the file (Boolean, Long/Double, String or List). Returns false and
		 * keeps the default when it is missing or fails the check.
		 */
		public boolean load(Object raw)
		{
			T converted = raw == null ? null : convert(raw);
			if (converted == null || !test(converted))
			{
				value = getDefault();
				return false;
			}
			value = converted;
			return true;
		}

		protected abstract T convert(Object raw);

		protected boolean test(T candidate)
		{
			return true;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean>
	{
		BooleanValue(List<String> path, String comment, boolean defaultValue)
		{
			super(path, comment, () -> defaultValue);
		}

		@Override
		protected Boolean convert(Object raw)
		{
			return raw instanceof Boolean bool ? bool : null;
		}
	}

	public static class IntValue extends ConfigValue<Integer>
	{
		private final Range<Integer> range;

		IntValue(List<String> path, String comment, int defaultValue, Range<Integer> range)
		{
			super(path, comment, () -> defaultValue);
			this.range = range;
		}

		@Override
		public Range<Integer> getRange()
		{
			return range;
		}

		@Override
		protected Integer convert(Object raw)
		{
			return raw instanceof Number number && number.doubleValue() == number.intValue() ? number.intValue() : null;
		}

		@Override
		protected boolean test(Integer candidate)
		{
			return range.test(candidate);
		}
	}

	public static class DoubleValue extends ConfigValue<Double>
	{
		private final Range<Double> range;

		DoubleValue(List<String> path, String comment, double defaultValue, Range<Double> range)
		{
			super(path, comment, () -> defaultValue);
			this.range = range;
		}

		@Override
		public Range<Double> getRange()
		{
			return range;
		}

		@Override
		protected Double convert(Object raw)
		{
			return raw instanceof Number number ? number.doubleValue() : null;
		}

		@Override
		protected boolean test(Double candidate)
		{
			return range.test(candidate);
		}
	}

	public static class EnumValue<V extends Enum<V>> extends ConfigValue<V>
	{
		private final Class<V> type;

		EnumValue(List<String> path, String comment, V defaultValue)
		{
			super(path, comment, () -> defaultValue);
			this.type = defaultValue.getDeclaringClass();
		}

		public List<V> getAllowedValues()
		{
			return List.of(type.getEnumConstants());
		}

		@Override
		protected V convert(Object raw)
		{
			if (!(raw instanceof String text))
			{
				return null;
			}
			for (V constant : type.getEnumConstants())
			{
				if (constant.name().equalsIgnoreCase(text.trim()))
				{
					return constant;
				}
			}
			return null;
		}
	}

	public static class ListValue<T> extends ConfigValue<List<? extends T>>
	{
		private final Predicate<Object> elementValidator;

		ListValue(List<String> path, String comment, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator)
		{
			super(path, comment, defaultSupplier);
			this.elementValidator = elementValidator;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<? extends T> convert(Object raw)
		{
			return raw instanceof List<?> list ? (List<? extends T>) List.copyOf(list) : null;
		}

		@Override
		protected boolean test(List<? extends T> candidate)
		{
			return candidate.stream().allMatch(elementValidator);
		}
	}
}
